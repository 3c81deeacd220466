package cn.elvetro.manga.md.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;

import cn.elvetro.manga.logic.SettingsPrefs;
import cn.elvetro.manga.md.model.event.UserGuideFinishedEvent;
import cn.elvetro.manga.md.stat.UserGuideEvent;
import cn.elvetro.manga.ui.BukaBaseSupportFragment;
import cn.elvetro.wbk.ui.R;

/**
 * The first-run guide over the main screen: the reader picks a gender and an age range, which the
 * recommend feeds send with their requests. Finishing or skipping marks the guide shown and takes
 * it off the back stack.
 */
public class FragmentUserGuide extends BukaBaseSupportFragment implements View.OnClickListener {
    public static final String TAG = "FragmentUserGuide";

    private int gender;
    private String age = "";
    private View[] genderViews;
    private View[] ageViews;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_user_guide, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Gender 1 is male and 2 female, the order of the views; the age tags hold the range's low end.
        genderViews = new View[]{view.findViewById(R.id.guide_male), view.findViewById(R.id.guide_female)};
        ageViews = new View[]{view.findViewById(R.id.guide_age_1), view.findViewById(R.id.guide_age_2),
                view.findViewById(R.id.guide_age_3)};
        for (View v : genderViews) {
            v.setOnClickListener(this);
        }
        for (View v : ageViews) {
            v.setOnClickListener(this);
        }
        view.findViewById(R.id.guide_finish).setOnClickListener(this);
        view.findViewById(R.id.guide_skip).setOnClickListener(this);
        // The guide covers the main screen; touches must not reach the pages below.
        view.setClickable(true);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.guide_finish) {
            finishGuide(true);
        } else if (id == R.id.guide_skip) {
            finishGuide(false);
        } else {
            for (int i = 0; i < genderViews.length; i++) {
                if (genderViews[i] == v) {
                    gender = i + 1;
                }
                genderViews[i].setSelected(gender == i + 1);
            }
            for (View ageView : ageViews) {
                if (ageView == v) {
                    age = (String) v.getTag();
                }
            }
            for (View ageView : ageViews) {
                ageView.setSelected(age.equals(ageView.getTag()));
            }
        }
    }

    private void finishGuide(boolean save) {
        SettingsPrefs prefs = SettingsPrefs.getInstance();
        if (save) {
            prefs.setUserGuideGender(getActivity(), gender);
            prefs.setUserGuideAge(getActivity(), age);
            new UserGuideEvent(gender, new ArrayList<String>()).send();
        }
        prefs.setHasShownNewUserGuide(getActivity(), true);
        EventBus.getDefault().post(new UserGuideFinishedEvent());
        if (getFragmentManager() != null) {
            getFragmentManager().popBackStackImmediate(TAG, android.support.v4.app.FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }
}

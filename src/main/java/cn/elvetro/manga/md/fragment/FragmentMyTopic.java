/*
 * Shows the signed-in user's topic list and toggles an empty-state hint from the list's load
 * callbacks. onCreateView finds the views, sets the user id only when a session is logged in,
 * registers the listener and then starts the first load. The shared stat reporter is attached in
 * onCreateView and detached in onDestroy, and it is told of a start on each resume and a stop on
 * each pause.
 */
package cn.elvetro.manga.md.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.elvetro.manga.logic.StatReporter;
import cn.elvetro.manga.logic.UserSession;
import cn.elvetro.manga.ui.BukaBaseSupportFragment;
import cn.elvetro.manga.ui.ViewMyTopicList;
import cn.elvetro.manga.ui.ViewNetListBase;
import cn.elvetro.wbk.ui.R;

public class FragmentMyTopic extends BukaBaseSupportFragment {

	private View emptyTips;
	private ViewMyTopicList topicList;

	@Override
     public void onCreate(Bundle savedInstanceState) {
         super.onCreate(savedInstanceState);
     }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			 Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_my_topic, container, false);
		topicList = (ViewMyTopicList) v.findViewById(R.id.myTopicList);
		emptyTips = v.findViewById(R.id.emptyTips);
		topicList.initList(null);
		// With no logged-in user no uid is set, so the refresh below runs with whatever uid the
		// list already holds.
		if (UserSession.getInstance().isLoggedIn()) {
			topicList.setUid(UserSession.getInstance().getUserInfo().getUserId());
		}
		topicList.setIViewUserCommentList(new ViewNetListBase.ItemListener() {
			
			@Override
			public void onLoadSucceeded() {
				// A successful load hides the hint and a failed load shows it; an empty result
				// changes nothing because onItemsEmpty is empty.
				emptyTips.setVisibility(View.GONE);
			}
			
			@Override
			public void onLoadFailed() {
				emptyTips.setVisibility(View.VISIBLE);
			}
			
			@Override
			public void onItemsEmpty() {
			}
		});

		// The load starts only after the listener is registered, so its first outcome reaches the
		// hint.
		topicList.refresh();
		StatReporter.getInstance().attach((Context) getActivity());
		return v;
	}
	
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		StatReporter.getInstance().detach();
	}

	@Override
    public void onPause() {
        super.onPause();
        // Reports the host activity as stopped each time this fragment pauses; onResume reports
        // the matching start.
        StatReporter.onActivityStopped(getActivity());
    }

    @Override
    public void onResume() {
        super.onResume();
        StatReporter.onActivityStarted(getActivity());
    }

}

/*
 * Full-screen dialog fragment with three article entries (drafts, a new article, published
 * articles), a close icon and an unread badge on the draft entry. onViewCreated first looks up
 * every view and sets the badge, then attaches one shared click listener that routes on view id.
 * Each navigation entry opens its activity and then dismisses the fragment. The navigation entries
 * and the close icon ignore rapid repeat taps, while the outer layout dismisses on any tap.
 */
package cn.elvetro.manga.md.dialog;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.elvetro.manga.logic.UserSession;
import cn.elvetro.manga.md.activity.ActivityDraftArticle;
import cn.elvetro.manga.md.activity.ActivityEditArticle;
import cn.elvetro.manga.md.activity.ActivityUserCenter;
import cn.elvetro.manga.md.fragment.FullScreenDialogFragment;
import cn.elvetro.manga.md.image.ClickThrottle;
import cn.elvetro.manga.md.unread.UnreadCount;
import cn.elvetro.wbk.ui.R;

public class DialogFragmentEdit extends FullScreenDialogFragment {

    private RelativeLayout draftLayout;
    private TextView editTv;
    private TextView publishedTv;
    private ImageView quitIv;
    private TextView draftTipsTv;
    private View outsideLayout;
    private View containerView;

    public static DialogFragmentEdit newInstance() {
        Bundle args = new Bundle();
        DialogFragmentEdit fragment = new DialogFragmentEdit();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_edit_article, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The order matters: bindClicks dereferences the fields that initViews assigns, so
        // swapping these calls would throw a NullPointerException.
        initViews(view);
        bindClicks();

    }

    private void initViews(View view) {
        draftLayout = (RelativeLayout) view.findViewById(R.id.rl_draft);
        editTv = (TextView) view.findViewById(R.id.tv_edit);
        publishedTv = (TextView) view.findViewById(R.id.tv_published);
        quitIv = (ImageView) view.findViewById(R.id.iv_quit);
        draftTipsTv = (TextView) view.findViewById(R.id.tv_draft_tips);
        // The count is read once, when the view is created, so the badge does not update while the
        // dialog stays open. For example, 3 shows "3", while 0 or a negative value hides the badge
        // entirely.
        int unreadDefCount = UnreadCount.getInstance().getArticleDataCount();
        if (unreadDefCount > 0) {
            draftTipsTv.setVisibility(View.VISIBLE);
            draftTipsTv.setText(String.valueOf(unreadDefCount));
        } else {
            draftTipsTv.setVisibility(View.GONE);
        }
        outsideLayout = view.findViewById(R.id.layout);
        containerView=view.findViewById(R.id.container);
    }

    private void bindClicks() {
        draftLayout.setOnClickListener(clickListener);
        editTv.setOnClickListener(clickListener);
        publishedTv.setOnClickListener(clickListener);
        quitIv.setOnClickListener(clickListener);
        outsideLayout.setOnClickListener(clickListener);
        containerView.setOnClickListener(clickListener);
    }

    /**
     * One listener serves all six views and picks the action from the clicked view's id.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.rl_draft:
                    // A tap that ClickThrottle reports as rapid is dropped whole, so the dialog
                    // stays open and no activity starts.
                    if (!ClickThrottle.isRapidClick()) {
                        // The current user's id from UserSession goes along as the "uid" extra.
                        // The dialog is dismissed only after the activity has been started.
                        startActivity(new Intent(getActivity(), ActivityDraftArticle.class)
                                .putExtra("uid",  UserSession.getInstance().getUserInfo().getUserId()));
                        dismiss();
                    }
                    break;
                case R.id.tv_edit:
                    if (!ClickThrottle.isRapidClick()) {
                        ActivityEditArticle.openWithWarning(getActivity());
                        dismiss();
                    }
                    break;
                case R.id.tv_published:
                    if (!ClickThrottle.isRapidClick()) {
                        // Opens the current user's own page with the fixed argument 2, then closes
                        // the dialog.
                        ActivityUserCenter.start(getActivity(), UserSession.getInstance().getUserInfo().getUserId(), 2);
                        dismiss();
                    }
                    break;
                case R.id.iv_quit:
                    if (!ClickThrottle.isRapidClick()) {
                        dismiss();
                    }
                    break;
                // The outer area dismisses without the throttle check, so every tap there closes
                // the dialog.
                case R.id.layout:
                    dismiss();
                    break;
                // The container view lands here: it has the listener, but a tap on it does
                // nothing.
                default:
                    break;
            }
        }
    };

}

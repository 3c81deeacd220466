/*
 * Shows the user's messages as three swipeable tabs. A FragmentPagerAdapter gives positions 0 and
 * 1 fragments built with this activity, and any other position a FragmentMyTopic; TabLayout takes
 * its labels from the same TITLES array, so tab count and labels both follow its length.
 */
package cn.elvetro.manga.md.activity;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;

import cn.elvetro.manga.md.fragment.FragmentMyReply;
import cn.elvetro.manga.md.fragment.FragmentMyTopic;
import cn.elvetro.manga.md.fragment.FragmentReplyForMe;
import cn.elvetro.manga.ui.BukaTranslucentFragmentActivity;
import cn.elvetro.wbk.ui.R;

/**
 * The user's messages in three pages: replies to me (FragmentReplyForMe), my replies
 * (FragmentMyReply) and my topics (FragmentMyTopic). Opened from the drawer and from the reply,
 * like, follower and article notices.
 */
public class ActivityUserMessage extends BukaTranslucentFragmentActivity {
    /**
     * The order must match the positions in getItem; an added fourth title would get another
     * FragmentMyTopic through the default branch.
     */
    private static final int[] TITLES = {R.string.user_message_reply_for_me, R.string.user_message_my_reply,
            R.string.user_message_my_topic};

    private class MessagePagerAdapter extends FragmentPagerAdapter {
        MessagePagerAdapter() {
            // With the support fragment manager, FragmentPagerAdapter looks up fragments it
            // already added and calls getItem only for positions it has not created.
            super(getSupportFragmentManager());
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    return FragmentReplyForMe.newInstance(ActivityUserMessage.this);
                case 1:
                    return FragmentMyReply.newInstance(ActivityUserMessage.this);
                default:
                    return new FragmentMyTopic();
            }
        }

        @Override
        public int getCount() {
            return TITLES.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return getString(TITLES[position]);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_user_message);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The toolbar arrow finishes the activity directly.
                finish();
            }
        });
        ViewPager pager = (ViewPager) findViewById(R.id.view_pager);
        // The adapter is set before setupWithViewPager, so the tabs are built from its page
        // titles.
        pager.setAdapter(new MessagePagerAdapter());
        ((TabLayout) findViewById(R.id.tab_layout)).setupWithViewPager(pager);
    }
}

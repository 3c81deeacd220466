/*
 * Shows the system message list in a FragmentSystemMessage under a toolbar whose back arrow
 * finishes the activity, and marks all system messages read when the screen is destroyed.
 */
package cn.elvetro.manga.md.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import cn.elvetro.manga.md.db.sys_msg.SystemMessageService;
import cn.elvetro.manga.md.fragment.FragmentSystemMessage;
import cn.elvetro.manga.md.unread.UnreadCount;
import cn.elvetro.manga.ui.BukaTranslucentActivity;
import cn.elvetro.wbk.ui.R;

public class ActivitySystemMessage extends BukaTranslucentActivity {

    /**
     * Convenience launcher; the screen needs no extras.
     */
    public static void start(Context context) {
        Intent intent = new Intent(context, ActivitySystemMessage.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_system_message);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(v -> finish());
        // Clears the action bar title so only the custom title TextView shows text.
        setTitle("");
        TextView tvTitle = (TextView) findViewById(R.id.title);
        tvTitle.setText(R.string.system_message);

        // Looks the fragment up by tag first, so a recreated activity reuses the restored one
        // instead of stacking a second copy.
        FragmentSystemMessage fragment = (FragmentSystemMessage)
                getSupportFragmentManager().findFragmentByTag(FragmentSystemMessage.TAG);
        if (fragment == null) {
            fragment = FragmentSystemMessage.newInstance(this);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, fragment, FragmentSystemMessage.TAG).commitAllowingStateLoss();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Marking read and then reloading the unread count on destroy clears the unread badge once
        // the user leaves this screen.
        new SystemMessageService().markAllRead();
        UnreadCount.getInstance().reloadSystemMessageCount();
    }
}

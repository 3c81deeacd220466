/*
 * Settings screen whose four rows go through one click handler: app settings, a privacy dialog,
 * password change and logout. onCreate hides the account layout for a logged-out user, checked
 * once at creation. Logout asks for confirmation, then calls UserSession.logout and closes the
 * screen.
 */
package cn.elvetro.manga.md.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;

import cn.elvetro.manga.logic.UserSession;
import cn.elvetro.manga.md.fragment.FragmentPrivacy;
import cn.elvetro.manga.ui.ActivityChangePassword;
import cn.elvetro.manga.ui.ActivitySetting;
import cn.elvetro.manga.ui.BukaTranslucentActivity;
import cn.elvetro.wbk.ui.R;

/**
 * The settings opened from the drawer: the app's settings (ui/ActivitySetting), and for a logged-in
 * user privacy (FragmentPrivacy), password change and logout.
 */
public class ActivityUserSetting extends BukaTranslucentActivity implements View.OnClickListener {
    /**
     * Tag under which the privacy dialog fragment is shown.
     */
    private static final String TAG_PRIVACY = "privacy";

    @Override
    public void onClick(View v) {
        // Handles only the four ids registered in onCreate; any other id is ignored.
        switch (v.getId()) {
            case R.id.app_setting:
                startActivity(new Intent(this, ActivitySetting.class));
                break;
            case R.id.privacy_layout:
                new FragmentPrivacy().show(getFragmentManager(), TAG_PRIVACY);
                break;
            case R.id.change_password:
                startActivity(new Intent(this, ActivityChangePassword.class));
                break;
            case R.id.logout:
                showLogoutDialog();
                break;
        }
    }

    private void showLogoutDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.TipsTitle);
        builder.setMessage(R.string.logoutTips);
        builder.setPositiveButton(R.string.btnOk, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Finishing right after logout keeps this screen and its account rows from staying
                // open.
                UserSession.getInstance().logout(ActivityUserSetting.this);
                finish();
            }
        });
        // A null listener makes cancel just dismiss the dialog.
        builder.setNegativeButton(R.string.btnCancel, null);
        builder.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_user_setting);
        // Checked only at creation; a login made elsewhere while this screen is open does not show
        // the account rows.
        if (!UserSession.getInstance().isLoggedIn()) {
            findViewById(R.id.account_layout).setVisibility(View.GONE);
        }
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.app_setting).setOnClickListener(this);
        findViewById(R.id.privacy_layout).setOnClickListener(this);
        findViewById(R.id.change_password).setOnClickListener(this);
        // Listeners are attached even when the account layout is hidden.
        findViewById(R.id.logout).setOnClickListener(this);
    }
}

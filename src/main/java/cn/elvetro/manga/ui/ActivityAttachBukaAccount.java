/*
 * Asks the user to link the external account described by the launching intent to a new or
 * existing app account, then returns the outcome to the caller. onCreate reads the logo, nickname
 * and account type extras, and closes at once when the type is 0. The two buttons start
 * registration (request 120) or a token login (request 121). onActivityResult turns a usable reply
 * into an OK result carrying attach type, auth type and token, and turns every other reply into
 * RESULT_CANCELED.
 */
package cn.elvetro.manga.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.elvetro.manga.logic.OauthHelper;
import cn.elvetro.manga.logic.StatReporter;
import cn.elvetro.manga.md.activity.ActivityUserLogin;
import cn.elvetro.manga.md.activity.ActivityUserRegister;

public class ActivityAttachBukaAccount extends BukaTranslucentActivity implements View.OnClickListener {

    public final static String TAG = ActivityAttachBukaAccount.class.getSimpleName();

    private int attachType;
    private String userLogo;
    private String nickname;

    /**
     * onActivityResult passes attach type 1 for a newly registered account and 2 for an existing
     * one; the values go back under the key_* extras.
     */
    private void finishWithResult(int attachType, int authType, String token) {
        Intent intent = new Intent();
        intent.putExtra("key_attach_type", attachType);
        intent.putExtra("key_auth_type", authType);
        intent.putExtra("key_token", token);
        setResult(RESULT_OK, intent);
        finish();
    }

    private void readIntentExtras() {
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            userLogo = bundle.getString("key_user_logo");
            // A missing account type defaults to 0, which onCreate treats as nothing to link.
            attachType = bundle.getInt("key_account_type", 0);
            nickname = bundle.getString("key_nickname");
        }
    }

    private void cancelAttach() {
        setResult(RESULT_CANCELED);
        finish();
    }

    public void initViews() {
        Toolbar toolbar = ((Toolbar) findViewById(R.id.toolbar));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Without a logo URL, the layout's default image stays.
        if (!TextUtils.isEmpty(userLogo)) {
            ((ImageView) findViewById(R.id.userHead)).setImageURI(Uri.parse(userLogo));
        }

        ((TextView) findViewById(R.id.username)).setText(nickname);

        TextView attachTipsView = (TextView) findViewById(R.id.attachTips);
        int name = OauthHelper.getOauthNameRes(attachType);
        // A result of 0 means this account type has no name resource, so the tips view keeps its
        // layout text.
        if (name != 0) {
            attachTipsView.setText(getString(R.string.attachBukaAccountTips, getString(name)));
        }

        findViewById(R.id.attachNewBukaAccount).setOnClickListener(this);
        findViewById(R.id.attachOldBukaAccount).setOnClickListener(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        boolean result = false;
        super.onActivityResult(requestCode, resultCode, data);
        // Registration reply: both username and token must be non-empty, and the auth type is
        // fixed at 1.
        if (requestCode == 120) {
            if (resultCode == RESULT_OK && data != null) {
                String username = data.getStringExtra("username");
                String token = data.getStringExtra("token");
                if (TextUtils.isEmpty(username) || TextUtils.isEmpty(token)) {
                    result = false;
                } else {
                    result = true;
                    finishWithResult(1, 1, token);
                }
            } else {
                result = false;
            }
        } else if (requestCode == 121) {
            // Login reply: an auth type of 0 or an empty token is rejected.
            if (resultCode == RESULT_OK && data != null) {
                int authType = data.getIntExtra("key_auth_type", 0);
                String token = data.getStringExtra("key_token");
                if (authType == 0 || TextUtils.isEmpty(token)) {
                    result = false;
                } else {
                    result = true;
                    finishWithResult(2, authType, token);
                }
            } else {
                result = false;
            }
        }

        // Any failed reply, and any other request code, cancels the whole flow and closes the
        // screen.
        if (!result) {
            cancelAttach();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.attachNewBukaAccount: {
                startActivityForResult(new Intent(this, ActivityUserRegister.class), 120);
                break;
            }

            case R.id.attachOldBukaAccount: {
                Intent intent = new Intent(this, ActivityUserLogin.class);
                // Asks the login screen for a token instead of a normal sign-in; the reply is read
                // under key_auth_type and key_token.
                intent.putExtra("key_login_for_token", true);
                startActivityForResult(intent, 121);
                break;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.act_attach_buka_account);

        readIntentExtras();
        // With no account type there is nothing to show, so the screen closes without calling
        // setResult.
        if (attachType == 0) {
            finish();
        } else {
            initViews();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        StatReporter.onActivityStopped(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        StatReporter.onActivityStarted(this);
    }

}

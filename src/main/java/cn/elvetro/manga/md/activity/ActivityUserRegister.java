/*
 * Hosts the registration form and returns its result to the caller. onCreate adds a
 * FragmentUserRegister for the "account_type" extra (1 when missing) unless one already exists
 * under the tag; choosing another way to register replaces it with a new fragment for that type,
 * again prefilled from the "username" and "password" extras. Success finishes with RESULT_OK and
 * the account data.
 */
package cn.elvetro.manga.md.activity;

import android.app.FragmentManager;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;

import cn.elvetro.manga.md.fragment.FragmentUserRegister;
import cn.elvetro.manga.ui.BukaTranslucentFragmentActivity;
import cn.elvetro.wbk.ui.R;

/**
 * Hosts FragmentUserRegister. A successful registration goes back to the caller (the login or the
 * attach screen) with RESULT_OK and the extras "username", "token" and "password".
 */
public class ActivityUserRegister extends BukaTranslucentFragmentActivity implements FragmentUserRegister.RegisterListener {
    /**
     * Used both to replace the fragment and to detect one already restored.
     */
    private static final String TAG_REGISTER = "register";

    @Override
    public void onRegisterWayChanged(int type, FragmentUserRegister fragment) {
        showRegister(type);
    }

    /**
     * The type and tips are not passed back; the caller receives the account and the password.
     */
    @Override
    public void onRegisterSuccess(int type, String account, String password, String tips) {
        Intent data = new Intent();
        data.putExtra("username", account);
        data.putExtra("token", password);
        data.putExtra("password", password);
        setResult(RESULT_OK, data);
        finish();
    }

    private void showRegister(int accountType) {
        String username = getIntent().getStringExtra("username");
        String password = getIntent().getStringExtra("password");
        FragmentManager fm = getFragmentManager();
        // Replace, not add, so switching the registration way leaves a single form in the
        // container.
        fm.beginTransaction().replace(R.id.container,
                FragmentUserRegister.newInstance(accountType, username, password), TAG_REGISTER).commit();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_user_register);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // After recreation the fragment manager restores the form itself, so a new one is added
        // only on first creation.
        if (getFragmentManager().findFragmentByTag(TAG_REGISTER) == null) {
            showRegister(getIntent().getIntExtra("account_type", 1));
        }
    }
}

/*
 * About screen that shows the app version name, HTML-formatted cooperation and forum texts, and
 * rows that open web pages, the follow-us screen or a mail composer. onClick routes taps on the
 * rows and on the cooperation text by view id. Touches on the logo are counted as a hidden effect:
 * the second replaces the about text, and the third also starts blinkTask, which recolors the
 * scroll view every 100 ms through the shared Handler until onDestroy removes it.
 */
package cn.elvetro.manga.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.elvetro.manga.logic.StatReporter;
import cn.elvetro.manga.md.activity.ActivityFollowUs;

public class ActivityBukaInfo2 extends BukaTranslucentActivity
                        implements View.OnClickListener{
    private Toolbar toolbar;
    private ImageView logoView;
    private ScrollView scrollView;
    /**
     * Counts touch-downs on the logo; it stops at 4, so the blink loop is posted by a tap only
     * once.
     */
    private int tapCount;
    private LinearLayout joinUsLayout;
    private LinearLayout followUsLayout;
    private LinearLayout copyrightLayout;
    private TextView coopText;
    private TextView bbsText;
    private TextView aboutText;

    /**
     * Created at field init on the main thread, so blinkTask runs there and may touch views;
     * blinking holds which of the two colors comes next.
     */
    private Handler handler = new Handler();
    private boolean blinking;
    /**
     * Toggles the background between green and red, then reposts itself 100 ms later. Once started
     * it keeps repeating until onDestroy removes it.
     */
    private Runnable blinkTask = new Runnable() {
        public void run() {
            blinking = !blinking;
            int color = blinking ? Color.GREEN : Color.RED;
            scrollView.setBackgroundColor(color);
            handler.postDelayed(this, 100);
        }
    };

    /**
     * Opens the in-app web view with the given string resource as its title and the URL.
     */
    private void openWebPage(int titleId, String url) {
        Intent intent = new Intent(this, ActivityWebView.class);
        intent.putExtra("key_flag", 0);
        intent.putExtra("key_title", getString(titleId));
        intent.putExtra("key_url", url);
        startActivity(intent);
    }

    private void openActivity(Class cls) {
        Intent intent = new Intent(this, cls);
        startActivity(intent);
    }

    /**
     * startActivity throws ActivityNotFoundException when no app handles mailto; the catch
     * discards it, so the tap then does nothing.
     */
    private void sendMail(String email) {
        try {
            Intent intent = new Intent(Intent.ACTION_SENDTO);
            Uri uri = Uri.parse("mailto:" + email);
            intent.setData(uri);
            startActivity(intent);
        } catch (Exception e) {
        }
    }

    private void setupListeners() {
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Reacts only to ACTION_DOWN: touches 2 and 3 change the about text, and 3 also schedules
        // the blink. Returning false leaves the event unconsumed.
        logoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionevent) {
                if (motionevent.getAction() == MotionEvent.ACTION_DOWN) {
                    if (tapCount <= 3) {
                        tapCount++;
                        if (tapCount == 2) {
                            aboutText.setText("干什么点人家两下!!");
                        }
                        if (tapCount == 3) {
                            aboutText.setText("闪瞎你~~");
                            handler.postDelayed(blinkTask, 100);
                        }
                    }
                }
                return false;
            }
        });

        joinUsLayout.setOnClickListener(this);
        followUsLayout.setOnClickListener(this);
        copyrightLayout.setOnClickListener(this);
        coopText.setOnClickListener(this);
    }

    /**
     * Must run after setContentView; setupListeners relies on the fields assigned here. The about
     * text starts as the version name.
     */
    private void bindViews() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        scrollView = (ScrollView) findViewById(R.id.scorllview_container);
        logoView = (ImageView) findViewById(R.id.iv_logo_about);
        aboutText = (TextView) findViewById(R.id.tv_about);
        aboutText.setText(StatReporter.getInstance().getVersionName());

        joinUsLayout = (LinearLayout) findViewById(R.id.ll_join_us);
        followUsLayout = (LinearLayout) findViewById(R.id.ll_follow_us);
        copyrightLayout = (LinearLayout) findViewById(R.id.ll_copyright_statement);

        coopText = (TextView) findViewById(R.id.tv_coop_about);
        String coop = getString(R.string.aboutCoop2);
        coopText.setText(Html.fromHtml(coop));

        bbsText = (TextView) findViewById(R.id.tv_bbs_about);
        String bbs = getString(R.string.aboutBBS2);
        bbsText.setText(Html.fromHtml(bbs));
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
        case R.id.ll_join_us:
            openWebPage(R.string.joinUs, "http://soft.comic-reader.example:8000/recruit/index.php");
            break;
        case R.id.ll_follow_us:
            openActivity(ActivityFollowUs.class);
            break;
        case R.id.ll_copyright_statement:
            openWebPage(R.string.copyrightStatement,
                    "http://soft.comic-reader.example:8000/copyright.php");
            break;
        case R.id.tv_coop_about:
            sendMail("bd@comic-reader.example");
            break;
        default:
            break;
        }
    }

    /**
     * Views are bound before listeners are set, since setupListeners uses the fields that
     * bindViews fills.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.act_buka_info2);

        StatReporter.getInstance().attach((Context) this);

        bindViews();
        setupListeners();
    }

    /**
     * Removing blinkTask first stops the self-reposting loop, which would otherwise keep
     * recoloring a destroyed view.
     */
    @Override
    protected void onDestroy() {
        handler.removeCallbacks(blinkTask);
        super.onDestroy();
        StatReporter.getInstance().detach();
    }

    @Override
    protected void onPause() {
        super.onPause();
        StatReporter.onActivityStopped(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        StatReporter.onActivityStarted(this);
    }
}

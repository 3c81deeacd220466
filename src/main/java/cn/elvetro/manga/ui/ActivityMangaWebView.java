/*
 * Shows the page given by the url extra in a WebView with JavaScript and zoom enabled, plus a
 * progress bar that hides once loading reaches 100. An optional bottom bar holds a button that
 * passes the same intent extras to ActivityBukaReader and closes this page. initViews wires
 * everything during onCreate and releaseViews undoes it in onDestroy. StatReporter is attached for
 * the activity's lifetime and told of each resume and pause.
 */
package cn.elvetro.manga.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import cn.elvetro.manga.logic.SettingsPrefs;
import cn.elvetro.manga.logic.StatReporter;

public class ActivityMangaWebView  extends BukaTranslucentActivity{

    private EditText urlEdit;
    private ImageView backButton;
    private Button bigImgButton;
    private WebView webView;
    private ProgressBar progressBar;

    private boolean bigImgClicked = false;

    /**
     * Must run after setContentView, since every view is looked up by id here.
     */
    private void initViews(){
        urlEdit = (EditText)findViewById(R.id.url);
        backButton = (ImageView)findViewById(R.id.back);
        webView = (WebView)findViewById(R.id.webView);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setBuiltInZoomControls(true); //开启webview的缩放后页面布局的自适应
        webSettings.setSupportZoom(true);

        Intent intent = getIntent();
        String url = intent.getStringExtra("url");
        // A missing url becomes an empty string, which is both shown in the url field and loaded.
        if(url == null){
            url = "";
        }
        urlEdit.setText(url);

        //设置返回按钮
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        progressBar = (ProgressBar)findViewById(R.id.prog);
        webView.setWebChromeClient(new WebChromeClient(){

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                if(progressBar != null) {
                    progressBar.setProgress(newProgress);

                    // The bar hides at 100 and reappears when a later load reports less, for
                    // example after following a link.
                    if (newProgress == 100) {
                        progressBar.setVisibility(View.GONE);
                    } else {
                        if (progressBar.getVisibility() == View.GONE) {
                            progressBar.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }

        });
        webView.loadUrl(url);

        //加载底部工具栏
        boolean isShowBigImgBtn = intent.getBooleanExtra("showbigimgbtn", true);
        // The bottom bar stays unless the intent sets showbigimgbtn to false, since the default is
        // true.
        if(!isShowBigImgBtn){
            //不显示大图按钮/去除大按钮布局
            LinearLayout commandBar = (LinearLayout)findViewById(R.id.comBar);
            commandBar.setVisibility(View.GONE);
            // With the bar gone, the web view's bottom margin is set to 0 so it can use the space
            // the bar took.
            RelativeLayout.LayoutParams rp = (RelativeLayout.LayoutParams)webView.getLayoutParams();
            rp.bottomMargin = 0;
        }else{
            bigImgButton = (Button)findViewById(R.id.bigImgBtn);
            bigImgButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openReader();
                }
            });
        }

    }

    private void releaseViews(){
        if(backButton != null){
            backButton.setOnClickListener(null);
            backButton = null;
        }

        if(webView != null){
            webView.setVisibility(View.GONE);
            // The chrome client is cleared before destroy, so the progress callback that touches
            // progressBar is detached from the view.
            webView.setWebChromeClient(null);
            webView.destroy();

            webView = null;
        }

        if(bigImgButton != null){
            bigImgButton.setOnClickListener(null);
            bigImgButton = null;
        }
    }

    /**
     * 打开看图界面
     */
    private void openReader(){
        // bigImgClicked stops a second tap from launching the reader again before this activity
        // finishes; it is never reset.
        if(!bigImgClicked){
            bigImgClicked = true;
        }else{
            //已打开就不要打开
            return;
        }
        //看图模式
        CheckBox cb = (CheckBox)findViewById(R.id.checkBox);
        // A checked box stores the big-image mode preference before the reader opens.
        if(cb.isChecked()){
            SettingsPrefs.getInstance().setStandbySiteBigImgMode(this, true);
        }

        Intent intent = new Intent(this,ActivityBukaReader.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_NEW_TASK);
        // Every extra of this intent, including url, is copied to the reader.
        intent.putExtras(getIntent());
        startActivity(intent);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_manga_web_view);
        initViews();

        // Attached here and detached in onDestroy; onResume and onPause report start and stop
        // before calling the superclass.
        StatReporter.getInstance().attach((Context) this);
    }

    @Override
    protected void onDestroy() {

        releaseViews();

        StatReporter.getInstance().detach();

        super.onDestroy();
    }

    @Override
    protected void onPause() {
        StatReporter.onActivityStopped(this);
        super.onPause();
    }

    @Override
    protected void onResume() {
        StatReporter.onActivityStarted(this);
        super.onResume();
    }
}

/*
 * Test screen with two buttons, one opening a web page viewer and one opening a manga preview,
 * bound through ButterKnife.
 */
package cn.elvetro.manga.ui;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.widget.Button;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import cn.elvetro.manga.md.activity.ActivityPreviewManga;

public class ActivityTest extends BukaTranslucentFragmentActivity {
    @BindView(R.id.toolbar)
    Toolbar toolbar;

    @OnClick(R.id.btn_1)
    void onClickWatchWebPage(Button btn) {
        ActivityWebView.start(this, "http://203.0.113.114/webview_location.php", "监听网页变化");
    }

    @OnClick(R.id.btn_2)
    void onClickMangaPreview(Button btn) {
        ActivityPreviewManga.start(this, 8, 0, "");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_test);
        // Binding must follow setContentView so the toolbar and buttons exist when they are looked
        // up; the navigation handler depends on the bound toolbar.
        ButterKnife.bind(this);

        toolbar.setNavigationOnClickListener(view -> finish());
    }
}

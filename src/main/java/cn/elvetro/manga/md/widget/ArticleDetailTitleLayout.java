/*
 * Builds a vertical article header with the author's avatar, name and time, a follow button, a row
 * of coloured tags and a web view. setModel fills these views from a ChapterInfo: its title field
 * is parsed as the avatar URI, url is shown as the name and description as the time. The follow
 * state lives in the followed flag, and setState always writes the flag and the button's icon,
 * text and colour together. After each layout pass the web view's top offset is copied into a
 * static field that other code can read.
 */
package cn.elvetro.manga.md.widget;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.elvetro.manga.md.activity.ActivityUserCenter;
import cn.elvetro.manga.md.model.ChapterInfo;
import cn.elvetro.manga.md.widget.web.BukaWebView;
import cn.elvetro.manga.util.DisplayUtil;
import cn.elvetro.wbk.ui.R;

import com.facebook.drawee.view.SimpleDraweeView;

public class ArticleDetailTitleLayout extends LinearLayout {
    /**
     * Set in the constructor and used as both the left and the right margin of every tag.
     */
    private int tagSpacing;

    private SimpleDraweeView avatarIv;
    private TextView nameTv;
    private TextView timeTv;
    private BukaWebView webAv;
    private View followedLl;
    private ImageView followedIv;
    private TextView followedTv;
    private ArticleDetailTagFlowLayout tagLayout;
    private View titleLl;
    /**
     * Attached to the avatar only in setModel after model is assigned, so model is non-null when
     * this listener runs.
     */
    private View.OnClickListener avatarClickListener = new UserCenterClickListener();
    private ChapterInfo model;
    private boolean followed;

    
    public ArticleDetailTitleLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(LinearLayout.VERTICAL);
        int paddingTop = DisplayUtil.dipToPx(16.0f, context);
        setPadding(0, paddingTop, 0, 0);
        // Inflating with attach set to true adds the layout's children to this view, which is why
        // bindViews can find them with findViewById. This call must come before bindViews.
        LayoutInflater.from(context).inflate(R.layout.view_article_detaile_title, this, true);
        bindViews();
        tagSpacing = DisplayUtil.dipToPx(8.0f, context);
        setBackgroundResource(R.color.bg_main);
    }
    
    private void bindViews() {
        avatarIv = (SimpleDraweeView) findViewById(R.id.photo_sdv);
        nameTv = (TextView) findViewById(R.id.name_tv);
        timeTv = (TextView) findViewById(R.id.time_tv);
        webAv = (BukaWebView) findViewById(R.id.web_av);
        titleLl = findViewById(R.id.article_detail_title_ll);
        tagLayout = (ArticleDetailTagFlowLayout) findViewById(R.id.down_uatfl);
        followedLl = findViewById(R.id.followed_ll);
        followedIv = (ImageView) findViewById(R.id.followed_iv);
        followedTv = (TextView) findViewById(R.id.followed_tv);
    }
    
    /**
     * Uses INVISIBLE, not GONE, so the button's space in the layout is kept.
     */
    public void hideFollowedButton(){
    	followedLl.setVisibility(View.INVISIBLE);
    }

    /**
     * Only flips the flag and redraws the button through setState. Nothing else is changed here.
     */
    public void toggleFollowed() {
        followed = !followed;
        setState(followed);
    }

    public boolean getFollowedBtState() {
        return followed;
    }

    public BukaWebView getWebAv() {
        return webAv;
    }
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // webAvTop is static, so it is shared by every instance and holds the value from whichever
        // instance was laid out last. The value is relative to this layout's top.
        webAvTop = webAv.getTop();
    }

    public static int webAvTop;


    public void setFollowedListener(OnClickListener l) {
        followedLl.setOnClickListener(l);
    }
    
    public void setModel(ChapterInfo model) {
        // If any of the three text fields is null, the method returns without touching any view,
        // so the previous content stays on screen.
        if (model == null || model.title == null || model.url == null || model.description == null) {
            return;
        }
        this.model = model;
        avatarIv.setImageURI(Uri.parse(model.title));
        avatarIv.setOnClickListener(avatarClickListener);
        nameTv.setText(model.url);
        timeTv.setText(model.description);
        // setState replaces the followed flag with the model's enabled value.
        setState(model.enabled);
        // When tags is null, the tag row's visibility and contents are left as they were. An empty
        // array hides the row.
        if (model.tags != null) {
            if (model.tags.length == 0) {
                titleLl.setVisibility(View.GONE);
            } else {
                titleLl.setVisibility(View.VISIBLE);
            }
            // Clearing first is required because tag colours are picked by child count. Empty
            // strings are skipped and do not use up a colour slot: for ["a", "", "b"], "b" gets
            // the second colour.
            tagLayout.removeAllViews();
            for (int i = 0; i < model.tags.length; i++) {
                String s = model.tags[i];
                if (!TextUtils.isEmpty(s)) {
                    tagLayout.addTagWithColorByIndex(s, tagSpacing, tagSpacing);
                }
            }
        }
    }
    public void setOnTagListener(ArticleDetailTagFlowLayout.OnTagListener listener) {
        tagLayout.setOnTagListener(listener);
    }

    /**
     * When followed, the button shows the not-focus icon and the text "取消" (cancel) in the light
     * title colour. Otherwise it shows the focus icon and "关注" (follow) in orange.
     */
    public void setState(boolean enabled) {
        followed = enabled;
        if (followed) {
            followedIv.setImageDrawable(getResources().getDrawable(R.drawable.article_detail_title_not_focus));
            followedTv.setText("取消");
            followedTv.setTextColor(getResources().getColor(R.color.text_title_light));
        } else {
            followedIv.setImageDrawable(getResources().getDrawable(R.drawable.article_detail_title_focus));
            followedTv.setText("关注");
            int textColor = Color.parseColor("#fe8a01");
            followedTv.setTextColor(textColor);
        }
    }
    
    /**
     * Opens the user centre for the id of the model that was current at click time.
     */
    private class UserCenterClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            Intent intent = ActivityUserCenter.newIntent(getContext(), model.id);
            getContext().startActivity(intent);
        }
        
    }
}

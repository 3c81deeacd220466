/*
 * Builds a horizontally centered row of small text links for a manga detail screen. setData stores
 * the manga id and a copy of the link list, then rebuilds the children. The first child always
 * opens the deliver-detail screen, and one child follows for each LinkItem. Each child's tag holds
 * its list index, or -1 for the fixed entry. onClick reads that tag to choose a target, and web
 * links open in ActivityWebView with the manga id, plus the user id when logged in, appended to
 * the URL.
 */
package cn.elvetro.manga.md.widget;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.elvetro.manga.logic.UserSession;
import cn.elvetro.manga.md.model.LinkItem;
import cn.elvetro.manga.ui.ActivityDeliverDetail;
import cn.elvetro.manga.ui.ActivityWebView;
import cn.elvetro.manga.util.DisplayUtil;
import cn.elvetro.wbk.ui.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class DetailLinkView extends LinearLayout implements View.OnClickListener {

    private int mangaId;
    private List<LinkItem> links = new ArrayList<>();

    private int firstMargin = DisplayUtil.dipToPx(16, getContext());
    private int textSize = DisplayUtil.spToPx(12, getContext());
    private int spacing = DisplayUtil.dipToPx(20, getContext());

    private int horizontalPadding;
    private int verticalPadding;


    public DetailLinkView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER_HORIZONTAL);
        horizontalPadding = getResources().getDimensionPixelSize(R.dimen.new_detail_link_margin);
        verticalPadding = getResources().getDimensionPixelSize(R.dimen.new_detail_link_top_bottom_margin);
    }

    /**
     * The tag stores the index that onClick later unboxes, so it must be an int. Every child
     * shares this view as its click listener.
     */
    private TextView createLinkView(int type, String content) {
        TextView view = new TextView(getContext());
        LayoutParams p = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        view.setLayoutParams(p);
        view.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);
        view.setText(content);
        view.setTextColor(getResources().getColor(R.color.text_light_3));
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        view.setIncludeFontPadding(false);
        view.setOnClickListener(this);
        view.setTag(type);
        return view;
    }

    private void rebuildLinks() {
        // Clearing first means repeated setData calls replace the children instead of appending
        // duplicates.
        removeAllViews();
        addView(createLinkView(-1, getResources().getString(R.string.mangaDeliver)));
        // Child i is tagged i, matching position i in links, so onClick can look the item up
        // directly.
        for (int i = 0; i < links.size(); i++) {
            LinkItem item = links.get(i);
            TextView view = createLinkView(i, item.title);
            addView(view);
        }
    }

    /**
     * Builds the query from the base URL. For example, "base" with mangaId 42 and logged-in user 7
     * becomes "base?mid=42&uid=7", and with no login it becomes "base?mid=42".
     */
    private void openWebLink(String title, String url) {
        if (UserSession.getInstance().isLoggedIn()) {
            url = String.format(Locale.getDefault(), "%s?mid=%d&uid=%d", url,
                    mangaId, UserSession.getInstance().getUserInfo().getUserId());
        } else {
            url = String.format(Locale.getDefault(), "%s?mid=%d", url, mangaId);
        }
        Intent i = new Intent(getContext(), ActivityWebView.class);
        i.putExtra("key_flag", 0);
        i.putExtra("key_title", title);
        i.putExtra("key_url", url);
        getContext().startActivity(i);
    }

    public void setData(int mangaId, List<LinkItem> links) {
        // Invalid input is ignored. The previous id, list and children all stay as they were.
        if (mangaId <= 0 || links == null) {
            return;
        }
        this.mangaId = mangaId;
        // Copies the elements into this view's own list, so later changes to the caller's list do
        // not affect the indices used by onClick.
        this.links.clear();
        this.links.addAll(links);
        rebuildLinks();
    }

    @Override
    public void onClick(View v) {
        int index = (int) v.getTag();
        if(index == -1){
            ActivityDeliverDetail.start(getContext(), mangaId, getResources().getString(R.string.mangaDeliver));
        } else if(index >= 0 && index < links.size()){
            LinkItem item = links.get(index);
            openWebLink(item.title, item.url);
        }
    }
}

/*
 * Shows a horizontal, centered row of text links for one media id, separated by short vertical
 * lines. setData copies the given key/value pairs and rebuilds the children. Each link shows its
 * key and carries its pair as tag, so one shared click listener can read it back. A click opens
 * ActivityWebView with the key as title. The URL is the value extended with the media id and, when
 * a user is logged in, the user id.
 */
package cn.elvetro.manga.ui;

import android.content.Context;
import android.content.Intent;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.elvetro.manga.logic.KeyValue;
import cn.elvetro.manga.logic.UserSession;
import cn.elvetro.manga.util.DisplayUtil;

import java.util.ArrayList;
import java.util.List;

public class ViewWebLinkList extends LinearLayout {
    private int mediaId;
    private List<KeyValue> links = new ArrayList<>();
    private int padding;
    /**
     * Used as the divider line's height: 13 sp converted to pixels.
     */
    private int dividerWidth;
    private int spacing;

    private LinkClickListener linkClickListener = new LinkClickListener();

    class LinkClickListener implements OnClickListener {

        @Override
        public void onClick(View v) {
            Object tag = v.getTag();
            if (tag != null && tag instanceof KeyValue) {
                KeyValue item = (KeyValue) tag;
                openWebView(item.key, item.value);
            }
        }
    }

    public ViewWebLinkList(Context context) {
        super(context);
        initSizes();
    }

    private TextView createLinkView(KeyValue item) {
        TextView view = new TextView(getContext());
        LinearLayout.LayoutParams lpNameView = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lpNameView.topMargin = spacing;
        view.setLayoutParams(lpNameView);
        view.setPadding(padding, padding, padding, padding);
        view.setText(item.key);
        view.setTextColor(getResources().getColor(R.color.systemDefaultBlue));
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13.0f);
        view.setIncludeFontPadding(false);
        view.setOnClickListener(linkClickListener);
        view.setTag(item);

        return view;
    }


    private void initSizes() {
        padding = DisplayUtil.dipToPx(10, getContext());
        dividerWidth = DisplayUtil.spToPx(13, getContext());
        spacing = DisplayUtil.dipToPx(20, getContext());
        setGravity(Gravity.CENTER_HORIZONTAL);
    }

    /**
     * Appends the query to the link as given. For link L, media id 42 and logged-in user 7 the URL
     * is L?mid=42&uid=7; without a login it is L?mid=42.
     */
    private void openWebView(String title, String link) {
        final UserSession userSession = UserSession.getInstance();
        String url;
        if (userSession.isLoggedIn()) {
            url = String.format("%s?mid=%d&uid=%d", link, mediaId, userSession.getUserInfo().getUserId());
        } else {
            url = String.format("%s?mid=%d", link, mediaId);
        }

        Intent intent = new Intent(getContext(), ActivityWebView.class);
        intent.putExtra("key_flag", 0);
        intent.putExtra("key_title", title);
        intent.putExtra("key_url", url);
        getContext().startActivity(intent);
    }

    /**
     * Rebuilds from scratch with dividers only between links, so three links give link, divider,
     * link, divider, link.
     */
    private void rebuildViews() {
        // remove all child views from this layout
        removeAllViews();

        // add link views and separator views
        for (int i = 0; i < links.size(); ++i) {
            if (i != 0) {
                addView(createDivider());
            }

            View linkView = createLinkView(links.get(i));
            addView(linkView);
        }
    }

    /**
     * The line sits in a full-height container with centered gravity and the same top margin as
     * the links, so it is centered within the row height.
     */
    private View createDivider() {
        LinearLayout lineLayout = new LinearLayout(getContext());
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        lp.topMargin = spacing;
        lineLayout.setLayoutParams(lp);
        lineLayout.setGravity(Gravity.CENTER);

        View line = new View(getContext());
        LinearLayout.LayoutParams lpLine = new LinearLayout.LayoutParams(1, dividerWidth);
        line.setLayoutParams(lpLine);
        line.setBackgroundColor(getResources().getColor(R.color.hintColor));
        lineLayout.addView(line);

        return lineLayout;
    }

    public void setData(int mediaId, List<KeyValue> links) {
        // A non-positive media id or a null list is ignored, and the previous links stay shown.
        // Otherwise the entries are copied into this view's own list.
        if (mediaId > 0 && links != null) {
            this.mediaId = mediaId;
            this.links.clear();
            this.links.addAll(links);
            rebuildViews();
        }
    }
}

/*
 * Lists the deliveries for one manga in a ViewMangaDeliverList, using the manga id and name from
 * the intent; start() builds that intent. If the key_deliver_user_num extra is non-negative, its
 * count goes into the toolbar title. Clicks on the list header come back through onHeadClick and
 * open the given URL in ActivityWebView.
 */
package cn.elvetro.manga.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;

import cn.elvetro.manga.logic.StatReporter;

public class ActivityDeliverDetail extends BukaTranslucentActivity implements ViewMangaDeliverList.DeliverHeadListener {
    private Toolbar toolbar;
    private int mangaId;
    private String mangaName = "";
    private ViewMangaDeliverList deliverList;

    /**
     * Sets only the id and name, so screens opened this way get no count in the title, because the
     * count falls back to -1.
     */
    public static void start(Context context, int mid, String mname) {
        Intent intent = new Intent(context, ActivityDeliverDetail.class);
        intent.putExtra("key_manga_id", mid);
        intent.putExtra("key_manga_name", mname);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_manga_deliver_detail);

        initViews();
        // Paired with the detach in onDestroy.
        StatReporter.getInstance().attach((Context) this);
    }

    @Override
    protected void onDestroy() {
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

    private void openWebPage(String title, String url) {
        Intent intent = new Intent(this, ActivityWebView.class);
        intent.putExtra("key_flag", 0);
        intent.putExtra("key_title", title);
        intent.putExtra("key_url", url);
        startActivity(intent);
    }

    private void initViews() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityDeliverDetail.this.finish();
            }
        });

        // Requires the intent to carry extras; start() always adds them.
        Bundle bundle = getIntent().getExtras();
        int deliverUserNum = bundle.getInt("key_deliver_user_num", -1);
        // -1 means the count is absent, so a count of 0 still produces a title.
        if (deliverUserNum >= 0) {
            String title = String.format(getString(R.string.mangaDeliverUserNumTitle), deliverUserNum);
            toolbar.setTitle(title);
        }

        mangaId = bundle.getInt("key_manga_id", 0);
        mangaName = bundle.getString("key_manga_name");

        deliverList = (ViewMangaDeliverList) findViewById(R.id.mangaDeliverList);
        if (deliverList != null) {
            deliverList.initList(null);
            deliverList.setMid(mangaId);
            deliverList.setMname(mangaName);
            // Padding and dividers are removed from the inner list so its rows fill the screen
            // edge to edge.
            deliverList.getListView().setPadding(0, 0, 0, 0);
            deliverList.getListView().setDivider(null);
            deliverList.setDeliverListHeadListener(this);
            deliverList.refresh();
        }
    }

    /**
     * The header supplies the URL, and the page title is always the fixed deliver-description
     * string.
     */
    @Override
    public void onHeadClick(View v, String url) {
        openWebPage(getString(R.string.deliverDescription), url);
    }
}

/*
 * Lets a user attach recommended manga, up to six through the add tile, to a stored article draft
 * and then save or publish it. readIntent loads the article by id, computes grid cell sizes and
 * binds to ServiceMain. bindAdapter merges the draft's saved JSON into the list passed in the
 * intent, and RecomAdapter shows a header row followed by rows of covers ending in an add tile.
 * Picks from the add screen return through onActivityResult and are merged by manga id. Leaving
 * saves with status 0; the next button saves with status 1 and opens a dialog whose publish action
 * uses the observer obtained by MangaServiceConnection.
 */
package cn.elvetro.manga.md.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.elvetro.manga.util.DisplayUtil;
import cn.elvetro.manga.logic.RecomManga;
import cn.elvetro.manga.md.db.editor.Article;
import cn.elvetro.manga.md.db.editor.ArticleDataBaseDao;
import cn.elvetro.manga.service.DownloadContracts;
import cn.elvetro.manga.service.ServiceMain;
import cn.elvetro.manga.ui.BukaTranslucentActivity;
import cn.elvetro.wbk.ui.R;

import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 编辑长文推荐
 */
public class ActivityEditArticleRecom extends BukaTranslucentActivity {

    private int uid;
    private long articleId;
    /**
     * Picks shown in the grid: seeded from the intent, extended by restoreRecomList and
     * onActivityResult, and shrunk by delete taps; the add tile only launches while it holds fewer
     * than six.
     */
    private ArrayList<RecomManga> recomList;
    private ArticleDataBaseDao articleDao;
    private Article article;
    private MangaServiceConnection serviceConnection;
    /**
     * Set when the service connects and cleared on disconnect; while it is null, publishArticle
     * sends nothing.
     */
    private DownloadContracts.ItemObserver publishCallback;
    private PublishDialogClickListener dialogClickListener = new PublishDialogClickListener();
    /**
     * Kept so the cancel and publish actions can dismiss the dialog shown by showPublishDialog.
     */
    private Dialog publishDialog;

    /**
     * Columns per row and cover size in pixels, computed in readIntent before any view holder is
     * created.
     */
    private int columnCount;
    private int itemWidth;
    private int itemHeight;

    private Toolbar toolbar;
    private TextView tvNext;

    private RecyclerView recyclerView;
    private RecomAdapter adapter = new RecomAdapter();

    /**
     * Opens the editor for a result; readIntent finishes the screen when uid is 0 or articleId is
     * negative.
     */
    public static void start(Activity fromActivity, int uid, long articleId, ArrayList<RecomManga> articleRecomList, int requestCode) {
        Intent intent = new Intent(fromActivity, ActivityEditArticleRecom.class);
        intent.putExtra("uid", uid);
        intent.putExtra("articleId", articleId);
        intent.putParcelableArrayListExtra("articleRecom", articleRecomList);
        fromActivity.startActivityForResult(intent, requestCode);
    }

    /**
     * Saved picks are merged before the adapter is attached, so the first layout already sees the
     * full list.
     */
    private void bindAdapter() {
        restoreRecomList();
        recyclerView.setAdapter(adapter);
    }

    private void initViews() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Saving as a draft (status 0) before closing keeps the current picks.
                saveArticle(0);
                finish();
            }
        });

        tvNext = (TextView) findViewById(R.id.tv_next);
        tvNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Status 1 and the picks are written before the dialog opens, so they stay stored
                // even if the user cancels.
                saveArticle(1);
                showPublishDialog();
            }
        });

        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        LinearLayoutManager linearManager = new LinearLayoutManager(this, RecyclerView.VERTICAL, false);
        recyclerView.setLayoutManager(linearManager);
    }

    private void readIntent() {
        uid = getIntent().getIntExtra("uid", 0);
        if (uid == 0) {
            finish();
        }
        articleId = getIntent().getLongExtra("articleId", -1L);
        if (articleId < 0) {
            finish();
        }
        recomList = getIntent().getParcelableArrayListExtra("articleRecom");

        // Exactly one stored row must match the id; otherwise the screen finishes and article
        // stays null, which onCreate checks before building views.
        articleDao = new ArticleDataBaseDao();
        List<Article> dataList = articleDao.queryArticle(articleId);
        if (dataList != null && dataList.size() == 1) {
            article = dataList.get(0);
        } else {
            finish();
        }

        columnCount = DisplayUtil.isTablet(this) ? 4 : 3;
        int screenWidth = getResources().getDisplayMetrics().widthPixels;
        float density = getResources().getDisplayMetrics().density;
        // Screen width minus 32dp of side padding and 12dp between neighbouring columns, split
        // evenly; e.g. 1080px at density 3 with 3 columns gives (1080 - 96 - 72) / 3 = 304px, and
        // the height below becomes 456px, a 2:3 cover.
        itemWidth = (int) ((screenWidth - 32 * density - (columnCount - 1) * 12 * density) / columnCount);
        itemHeight = (int) (itemWidth * 1.5f);

        Intent intent = new Intent(this, ServiceMain.class);
        serviceConnection = new MangaServiceConnection();
        // Binding completes later; publishCallback is filled in by MangaServiceConnection and the
        // connection is released in onDestroy.
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    // Stores the recommendations as JSON together with the given state (0 when leaving, 1 before publishing)
    private void saveArticle(int state) {
        // Stays empty when the list is empty or building the JSON fails, which clears any picks
        // stored earlier.
        String articleRecom = "";
        if (recomList != null && recomList.size() > 0) {
            try {
                JSONArray list = new JSONArray();
                for (RecomManga recom : recomList) {
                    JSONObject item = new JSONObject();
                    // These keys are the ones restoreRecomList reads back: id, name, author and
                    // logoUrl.
                    item.put("id", recom.mid);
                    item.put("name", recom.name);
                    item.put("author", recom.author);
                    item.put("logoUrl", recom.logo);

                    list.put(item);
                }

                articleRecom = list.toString();
            } catch (JSONException err) {
                ThrowableExtension.printStackTrace(err);
            }
        }
        article.setRecomJson(articleRecom);
        article.setUpdateTime(new Date());
        article.setStatus(state);
        articleDao.updateArticle(article);
    }

    private void showPublishDialog() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        LayoutInflater inflater = LayoutInflater.from(this);
        View contentView = inflater.inflate(R.layout.dialog_article_publish, null);
        // All three buttons share one listener that switches on the view id.
        contentView.findViewById(R.id.tv_preview)
                .setOnClickListener(dialogClickListener);
        contentView.findViewById(R.id.tv_publish)
                .setOnClickListener(dialogClickListener);
        contentView.findViewById(R.id.tv_cancel)
                .setOnClickListener(dialogClickListener);

        dialogBuilder.setView(contentView);
        // show() builds and displays the dialog; the returned instance is kept for dismissal.
        publishDialog = dialogBuilder.show();
    }

    private void publishArticle() {
        // If the service has not connected yet, no publish request is made, although the dialog
        // still shows the tip and finishes.
        if (publishCallback != null) {
            publishCallback.publish(articleId);
        }
    }

    private void restoreRecomList() {
        // The intent may carry no list; an empty one lets the merges and the adapter run without
        // null checks.
        if (recomList == null) {
            recomList = new ArrayList<RecomManga>();
        }

        String recomJson = article.getRecomJson();
        // With no saved JSON only the intent's entries are shown.
        if (TextUtils.isEmpty(recomJson)) {
            return;
        }

        try {
            JSONArray arr = new JSONArray(recomJson);
            for (int i = 0; i < arr.length(); i++) {
                JSONObject json = arr.getJSONObject(i);
                RecomManga recom = new RecomManga();
                recom.mid = json.getInt("id");
                recom.name = json.getString("name");
                recom.author = json.getString("author");
                recom.logo = json.getString("logoUrl");

                // Entries passed in the intent take precedence: a stored entry with the same mid
                // is skipped, so intent entries come first and stored-only picks follow.
                boolean exist = false;
                for (int j = 0; j < recomList.size(); j++) {
                    if (recom.mid == recomList.get(j).mid) {
                        exist = true;
                        break;
                    }
                }
                if (!exist) {
                    recomList.add(recom);
                }
            }
        } catch (JSONException err) {
            // A malformed entry stops parsing there; entries merged before it stay in the list.
            ThrowableExtension.printStackTrace(err);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 11 is the request code used by the add tile; other requests and cancelled picks are
        // ignored.
        if (requestCode == 11 && resultCode == RESULT_OK) {
            ArrayList<RecomManga> newRecomList = data.getParcelableArrayListExtra("article_recom");
            // Merging by mid keeps a manga that is picked again from appearing twice.
            for (RecomManga newRecom : newRecomList) {
                boolean exist = false;
                for (RecomManga recom : recomList) {
                    if (recom.mid == newRecom.mid) {
                        exist = true;
                        break;
                    }
                }
                if (!exist) {
                    recomList.add(newRecom);
                }
            }

            // A full refresh is needed because the row count and the add tile's position both
            // depend on the list size.
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onBackPressed() {
        // Same draft save as the toolbar's back arrow.
        saveArticle(0);
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_edit_article_recom);

        readIntent();
        // readIntent has already called finish when the article is missing; returning avoids
        // building views around a null article.
        if (article == null) {
            return;
        }
        initViews();
        bindAdapter();
    }

    @Override
    protected void onDestroy() {
        // Nulled after unbinding so a later pass through here does not unbind again.
        if (serviceConnection != null) {
            unbindService(serviceConnection);
            serviceConnection = null;
        }
        super.onDestroy();
    }

    class RecomAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
            RecyclerView.ViewHolder holder = null;
            // Type 0 is the single header row at position 0; type 1 is a row of cover cells.
            if (type == 0) {
                View itemView;
                itemView = getLayoutInflater().inflate(R.layout.item_edit_article_recom_text, parent, false);
                holder = new TextItemHolder(itemView);
            } else if (type == 1) {
                View itemView = getLayoutInflater().inflate(R.layout.item_edit_article_recom, parent, false);
                MangaRowHolder mangaHolder = new MangaRowHolder(itemView);
                mangaHolder.container = (LinearLayout) itemView.findViewById(R.id.container);
                // Each row gets columnCount cells, inflated once here and reused on every bind; a
                // cell's index in mangaHolders is its column.
                for (int i = 0; i < columnCount; i++) {
                    RelativeLayout v = (RelativeLayout) getLayoutInflater().inflate(R.layout.item_edit_recom_manga, mangaHolder.container, false);
                    MangaItemHolder itemHolder = new MangaItemHolder();
                    itemHolder.layout = (RelativeLayout) v.findViewById(R.id.manga_layout);
                    itemHolder.logo = (SimpleDraweeView) v.findViewById(R.id.manga_logo);
                    itemHolder.nameView = (TextView) v.findViewById(R.id.manga_name);
                    itemHolder.authorView = (TextView) v.findViewById(R.id.manga_author);
                    itemHolder.deleteIcon = (ImageView) v.findViewById(R.id.iv_delete);
                    mangaHolder.mangaHolders.add(itemHolder);

                    //调整控件尺寸
                    ViewGroup.LayoutParams lp = itemHolder.logo.getLayoutParams();
                    lp.width = itemWidth;
                    lp.height = itemHeight;
                    itemHolder.logo.setLayoutParams(lp);

                    // Zero width with weight 1 splits the row evenly among the cells, while the
                    // cover keeps the fixed size computed in readIntent.
                    LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
                    param.weight = 1.0f;
                    param.leftMargin = 0;
                    param.rightMargin = 0;
                    mangaHolder.container.addView(v, i, param);
                }
                holder = mangaHolder;
            }
            return holder;
        }

        @Override
        public int getItemViewType(int position) {
            int type = 1;
            if (position == 0) {
                type = 0;
            }
            return type;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder genericHolder, int position) {
            if (genericHolder.getItemViewType() == 1) {
                MangaRowHolder mangaHolder = (MangaRowHolder) genericHolder;
                // Row positions start at 1 because of the header, so row r covers list indices
                // from (r - 1) * columnCount through that plus columnCount - 1.
                int indexBase = (position - 1) * columnCount;
                for (int i = 0; i < columnCount; i++) {
                    int index = indexBase + i;
                    MangaItemHolder itemHolder = mangaHolder.mangaHolders.get(i);
                    // Cells past the list end are hidden, and so is the slot just past the end
                    // once six picks exist; otherwise that slot becomes the add tile. With 4 picks
                    // and 3 columns, row 2 shows the pick at index 3, then the add tile, then a
                    // hidden cell.
                    if (index > recomList.size() || (index == recomList.size() && index >= 6)) {
                        itemHolder.layout.setVisibility(View.INVISIBLE);
                    } else if (index == recomList.size()) {
                        itemHolder.layout.setVisibility(View.VISIBLE);
                        itemHolder.nameView.setText("");
                        itemHolder.authorView.setText("");
                        itemHolder.deleteIcon.setVisibility(View.GONE);
                        // Clears any cover left from a recycled cell so the add placeholder shows.
                        itemHolder.logo.setImageURI((String) null);
                        itemHolder.logo.getHierarchy().setPlaceholderImage(getResources()
                                        .getDrawable(R.drawable.ic_add_manga),
                                ScalingUtils.ScaleType.CENTER_INSIDE);
                        itemHolder.logo.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                // Checked again at tap time; the add screen is told how many slots
                                // remain, e.g. 2 when four are picked.
                                if (recomList.size() < 6) {
                                    Intent intent = new Intent(ActivityEditArticleRecom.this, ActivityAddArticleRecom.class);
                                    intent.putExtra("article_recom_max", 6 - recomList.size());
                                    startActivityForResult(intent, 11);
                                }
                            }
                        });

                    } else {
                        final RecomManga tmpRecom = recomList.get(index);
                        itemHolder.layout.setVisibility(View.VISIBLE);
                        itemHolder.nameView.setText(tmpRecom.name);
                        itemHolder.authorView.setText(tmpRecom.author);
                        itemHolder.deleteIcon.setVisibility(View.VISIBLE);
                        itemHolder.deleteIcon.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                // index was fixed at bind time; the full refresh that follows
                                // rebinds every cell so the remaining tiles get fresh indices
                                // before the next tap.
                                recomList.remove(index);
                                adapter.notifyDataSetChanged();
                            }
                        });

                        // Cells are recycled between the add tile and real picks, so the add
                        // tile's click handler and placeholder are cleared here.
                        itemHolder.logo.setBackgroundColor(getResources().getColor(R.color.bg_manga_logo));
                        itemHolder.logo.setOnClickListener(null);
                        itemHolder.logo.getHierarchy().setPlaceholderImage(null);
                        if (!TextUtils.isEmpty(tmpRecom.logo)) {
                            Uri uri = Uri.parse(tmpRecom.logo);
                            itemHolder.logo.setImageURI(uri);
                        } else {
                            itemHolder.logo.setImageURI((String) null);
                        }
                    }
                }
            }
        }

        @Override
        public int getItemCount() {
            // One extra slot counts for the add tile until six picks exist, then slots are rounded
            // up to whole rows: 4 picks and 3 columns give 5 slots and (5 - 1) / 3 + 1 = 2 rows,
            // and an empty list still yields one row holding only the add tile. The 1 added below
            // is the header.
            int rowCount = ((recomList.size() >= 6 ? recomList.size() : recomList.size() + 1) - 1) / columnCount + 1;
            return 1 + rowCount;
        }
    }

    class TextItemHolder extends RecyclerView.ViewHolder {
        public TextItemHolder(View itemView) {
            super(itemView);
        }

    }

    /**
     * Holds a row's container and one cell holder per column.
     */
    class MangaRowHolder extends RecyclerView.ViewHolder {
        public LinearLayout container;
        public List<MangaItemHolder> mangaHolders = new ArrayList<>();

        public MangaRowHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Views of one cover cell, looked up once in onCreateViewHolder.
     */
    class MangaItemHolder {
        public RelativeLayout layout;
        public SimpleDraweeView logo;
        public TextView nameView;
        public TextView authorView;
        private ImageView deleteIcon;
    }

    private class MangaServiceConnection implements ServiceConnection {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is cast directly to the provider interface, which supplies the item
            // observer used for publishing.
            DownloadContracts.ServiceProvider mServiceProvider = (DownloadContracts.ServiceProvider) service;
            if (mServiceProvider != null) {
                publishCallback =  mServiceProvider.getItemObserver();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            if (publishCallback != null) {
                publishCallback = null;
            }
        }
    }

    private class PublishDialogClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // Cancel only dismisses. Preview shows the article as it will read. Publish dismisses,
            // hands articleId to the service callback, returns RESULT_OK and closes.
            switch (v.getId()) {
                case R.id.tv_cancel:
                    if (publishDialog != null) {
                        publishDialog.dismiss();
                    }
                    break;
                case R.id.tv_preview:
                    ActivityArticlePreview.start(ActivityEditArticleRecom.this, article.getTitle(), article.getContent());
                    break;
                case R.id.tv_publish:
                    if (publishDialog != null) {
                        publishDialog.dismiss();
                    }

                    publishArticle();
                    Toast.makeText(ActivityEditArticleRecom.this, getString(R.string.article_publish_tips), Toast.LENGTH_SHORT).show();
                    setResult(RESULT_OK);
                    finish();
                    break;
            }
        }
    }
}

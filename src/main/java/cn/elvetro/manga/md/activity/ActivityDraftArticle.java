/*
 * Lists the signed-in user's locally stored article drafts and lets the user open, edit or delete
 * them. Drafts are read from ArticleDataBaseDao into the drafts list, and DraftAdapter renders
 * each one's title, relative time and status label. The list reloads whenever the ServiceMain item
 * observer reports a change and whenever an UnreadCount event is posted on EventBus. The EventBus
 * subscription and the service binding are both set up in onCreate and undone in onDestroy, where
 * the observer is unregistered before unbinding.
 */
package cn.elvetro.manga.md.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.elvetro.common.widget.EmptyView;
import cn.elvetro.manga.logic.UserSession;
import cn.elvetro.manga.md.db.editor.Article;
import cn.elvetro.manga.md.db.editor.ArticleDataBaseDao;
import cn.elvetro.manga.md.db.editor.ArticlePic;
import cn.elvetro.manga.md.unread.UnreadCount;
import cn.elvetro.manga.service.DownloadContracts;
import cn.elvetro.manga.service.ServiceMain;
import cn.elvetro.manga.ui.BukaTranslucentActivity;
import cn.elvetro.manga.util.FileUtils;
import cn.elvetro.manga.util.TimeUtils;
import cn.elvetro.wbk.ui.R;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ActivityDraftArticle extends BukaTranslucentActivity implements DownloadContracts.ReadListener{

  private Toolbar toolbar;
  private LinearLayout newArticleLayout;
  private ListView listView;
  private EmptyView emptyView;

  private int userId;
  /**
   * Can be null before the first query; the adapter and updateEmptyState both treat null as empty.
   */
  private List<Article> drafts;
  private ArticleDataBaseDao articleDao;
  /**
   * Created with the field so it can be set on the list in initViews; it reads the drafts field
   * directly, so changing that field changes what is shown.
   */
  private DraftAdapter adapter = new DraftAdapter();

  private DraftServiceConnection serviceConnection;
  private DownloadContracts.ItemObserver draftController;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.act_draft_article);
    initData();
    initViews();

    // This activity receives its own UnreadCount posts, so a delete below triggers a full reload
    // through onEventMessageUpdate.
    EventBus.getDefault().register(this);

    Intent intent = new Intent(this, ServiceMain.class);
    serviceConnection = new DraftServiceConnection();
    bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();

    if (serviceConnection != null) {
      // The observer is unregistered first, while the controller reference still exists, and only
      // then is the service unbound.
      serviceConnection.release();
      unbindService(serviceConnection);
    }

    EventBus.getDefault().unregister(this);
  }

  private void initData() {
    userId = getIntent().getIntExtra("uid", 0);
    // A missing uid finishes the activity, but onCreate still carries on to load the data and set
    // up the views.
    if (userId == 0) {
      finish();
    }
    articleDao = new ArticleDataBaseDao();
    loadDrafts();
  }

  private void loadDrafts() {
    // The query uses the session's user id, not the uid extra, which is only passed on to the
    // editor.
    int uid = UserSession.getInstance().getUserInfo().getUserId();
    drafts = articleDao.queryDrafts(uid);
  }

  private void reloadDrafts() {
    loadDrafts();
    // The empty state is updated before the notify, so the list's visibility and its contents
    // change together.
    updateEmptyState();
    adapter.notifyDataSetChanged();
  }

  private void initViews() {
    toolbar = (Toolbar) findViewById(R.id.toolbar);
    toolbar.setNavigationOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        finish();
      }
    });

    newArticleLayout = (LinearLayout) findViewById(R.id.ll_new);
    newArticleLayout.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        ActivityEditArticle.openWithWarning(ActivityDraftArticle.this);
      }
    });

    listView = (ListView) findViewById(R.id.listView);
    listView.setAdapter(adapter);

    emptyView = (EmptyView) findViewById(R.id.viewEmpty);
    emptyView.setEmptyText(getString(R.string.article_drafts_tip));
    updateEmptyState();
  }

  private void updateEmptyState() {
    // A null list and an empty list both show the empty view and hide the list.
    if (drafts == null || drafts.size() <= 0) {
      emptyView.setVisibility(View.VISIBLE);
      listView.setVisibility(View.GONE);
    } else {
      emptyView.setVisibility(View.GONE);
      listView.setVisibility(View.VISIBLE);
    }
  }

  private class DraftAdapter extends BaseAdapter {

    @Override
    public int getCount() {
      return drafts == null ? 0 : drafts.size();
    }

    @Override
    public Object getItem(int position) {
      return drafts == null ? null : drafts.get(position);
    }

    @Override
    public long getItemId(int position) {
      // The position doubles as the id, since drafts carry no adapter-level id here.
      return drafts == null ? 0 : position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
      ItemViewHolder holder;
      if (convertView == null) {
        convertView = LayoutInflater.from(ActivityDraftArticle.this).inflate(R.layout.item_draft_article, null);
        holder = new ItemViewHolder();
        holder.titleView = (TextView) convertView.findViewById(R.id.tv_title);
        holder.timeView = (TextView) convertView.findViewById(R.id.tv_time);
        holder.statusView = (TextView) convertView.findViewById(R.id.tv_status);
        convertView.setTag(holder);
      } else {
        holder = (ItemViewHolder) convertView.getTag();
      }

      // Click listeners are set again on every bind, so a reused row always acts on the article
      // and position it currently shows.
      final Article article = drafts.get(position);

      holder.titleView.setText(article.getTitle());
      holder.timeView.setText(TimeUtils.formatRelativeTime(ActivityDraftArticle.this, article.getTime()));

      // Status 3 shows the failed label and 2 the publishing label in green; 1 and any other value
      // show orange labels.
      if (article.getStatus() == 3) {
        holder.statusView.setText(getString(R.string.publish_failed));
        holder.statusView.setTextColor(getResources().getColor(R.color.text_orange));
      } else if(article.getStatus() == 2){
        holder.statusView.setText(getString(R.string.publishing));
        holder.statusView.setTextColor(getResources().getColor(R.color.text_green));
      } else if(article.getStatus() == 1){
        holder.statusView.setText(getString(R.string.unpublish));
        holder.statusView.setTextColor(getResources().getColor(R.color.text_orange));
      } else {
        holder.statusView.setText(getString(R.string.unfinish));
        holder.statusView.setTextColor(getResources().getColor(R.color.text_orange));
      }

      convertView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // Status 2 cannot be edited; it shows a toast instead of opening the editor.
          if (article.getStatus() != 2) {
            startActivity(new Intent(ActivityDraftArticle.this, ActivityEditArticle.class).
                    putExtra("uid", userId).putExtra("articleId", article.getId()));
          } else {
            Toast.makeText(ActivityDraftArticle.this,
                    getString(R.string.article_publishing_edit_tips), Toast.LENGTH_SHORT).show();
          }
        }
      });

      convertView.setOnLongClickListener(new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
          if (article.getStatus() != 2) {
            AlertDialog.Builder builder = new AlertDialog.Builder(ActivityDraftArticle.this);
            builder.setMessage(getString(R.string.article_drafts_delete));
            builder.setPositiveButton(getString(R.string.btnYes), new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                // The row is taken out of the in-memory list first. Then the picture files on disk
                // are deleted, then the picture rows, then the article row.
                drafts.remove(position);
                List<ArticlePic> picList = articleDao.queryPics(article.getId());
                if (picList != null && picList.size() > 0) {
                  for (ArticlePic pic : picList) {
                    FileUtils.deletePath(pic.getPath());
                  }
                }
                articleDao.deletePics(article.getId());
                articleDao.deleteArticle(article.getId());
                UnreadCount unreadCount = UnreadCount.getInstance();
                unreadCount.reloadArticleDataCount();
                // The recounted unread data is posted so other screens update, and this activity's
                // own subscriber reloads the drafts from the database as well.
                EventBus.getDefault().post(unreadCount);
                updateEmptyState();
                notifyDataSetChanged();
              }
            });
            builder.setNegativeButton(getString(R.string.btnNo), new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
              }
            });
            builder.show();
          } else {
            Toast.makeText(ActivityDraftArticle.this,
                    getString(R.string.article_publishing_delete_tips), Toast.LENGTH_SHORT).show();
          }
          // Returning true consumes the long press, so a normal click does not also fire.
          return true;
        }
      });
      return convertView;
    }
  }

  class ItemViewHolder {
    TextView titleView;
    TextView timeView;
    TextView statusView;
  }

  private class DraftServiceConnection implements ServiceConnection {
    /**
     * Called on disconnect and again in onDestroy; nulling the controller makes the second call do
     * nothing.
     */
    public void release() {
      if (draftController != null) {
        draftController.unregister(ActivityDraftArticle.this);
        draftController = null;
      }
    }

    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
      DownloadContracts.ServiceProvider binder = (DownloadContracts.ServiceProvider) service;
      if (binder != null) {
        // The observer is registered as soon as it arrives, so change callbacks can come in while
        // the activity is alive.
        draftController = binder.getItemObserver();
        draftController.register(ActivityDraftArticle.this);
      }
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
      release();
    }
  }

  @Override
  public void onItemChanged(long id) {
    // Any change to an item reloads the whole draft list from the database, whatever its id.
    reloadDrafts();
  }

  @Override
  public void onItemProgress(long id, int totalSize, int loadedSize, boolean success) {

  }

  @Override
  public void onItemStateChanged(long id, boolean pause) {
    reloadDrafts();
  }

  /**
   * Delivered on the main thread, so reloading the list and touching the views here happens on the
   * UI thread.
   */
  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onEventMessageUpdate(UnreadCount unreadCount) {
    reloadDrafts();
  }
}

/*
 * Shows a manga's discussion comments as a paged network list built on ViewNetListBase.
 * requestPage fetches 50 comments per page for mangaId. parseResult appends only comments whose
 * disId is not already held, records the posting restrictions, and CommentAdapter renders the
 * shared comments list. A tap on a row opens its sub-comments, a tap on the avatar opens the user
 * centre, and a long press offers delete to the logged-in author or a tip-off to anyone else.
 * setMangaId and setTitle should be called before pages load, because requests and intents read
 * those fields.
 */
package cn.elvetro.manga.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.elvetro.manga.logic.ApiClient;
import cn.elvetro.manga.logic.ChatMessage;
import cn.elvetro.manga.logic.PageInfo;
import cn.elvetro.manga.logic.TicketUpdateTask;
import cn.elvetro.manga.logic.TopicResponse;
import cn.elvetro.manga.logic.UserSession;
import cn.elvetro.manga.md.activity.ActivityUserCenter;
import cn.elvetro.manga.md.activity.ActivityUserLogin;
import cn.elvetro.manga.md.image.FrescoLoader;
import cn.elvetro.manga.md.widget.CommentLikeLayout;
import cn.elvetro.manga.md.widget.CommentThumbGridLayout;
import cn.elvetro.manga.util.DeleteCommentTask;
import cn.elvetro.manga.util.MangaLauncher;
import cn.elvetro.manga.util.ReplyTextFormatter;
import cn.elvetro.manga.util.SpanTouchMovement;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;
import java.util.Iterator;

public class ViewMangaCommentList extends ViewNetListBase
  implements ReplyTextFormatter.OnSpanClickListener
{
  /**
   * Every row shares these listeners, so each row's identity travels in view tags rather than in
   * the listener.
   */
  private ViewMangaCommentList.ItemClickListener clickListener = new ViewMangaCommentList.ItemClickListener();
  private ViewMangaCommentList.ItemLongClickListener longClickListener = new ViewMangaCommentList.ItemLongClickListener();
  private ReplyTextFormatter contentFormatter;
  /**
   * Holds every comment loaded so far across pages. parseResult appends to it, refresh clears it
   * and DeleteCallback removes from it; CommentAdapter reads it by position.
   */
  private ArrayList<ChatMessage> comments = new ArrayList();
  private ViewMangaCommentList.CommentAdapter adapter;
  private ViewMangaCommentList.DeleteCallback deleteCallback = new ViewMangaCommentList.DeleteCallback();
  private DeleteCommentTask deleteTask;
  protected int mangaId = 0;
  protected String title = "";

  /**
   * These fields are copied from the latest page that had contents, and openPostComment reads
   * them; a lockType of 1 makes posting require a login.
   */
  protected int lockType = 0;
  protected boolean locked = false;
  protected String lockedTips = null;

  /**
   * Taken from the response's allowImage and allowImageTip and passed unchanged to the post
   * screen.
   */
  protected boolean postAllowed;
  protected String postHint;

  public ViewMangaCommentList(Context context)
  {
    super(context);
  }

  public ViewMangaCommentList(Context context, AttributeSet attrs)
  {
    super(context, attrs);
  }

  public ViewMangaCommentList(Context context, AttributeSet attrs, int defStyle)
  {
    super(context, attrs, defStyle);
  }

  /**
   * Starts ActivitySubComment with the comment's disId as "pid", the manga id as "mid", the author
   * id as "uid" and the list title. A position past the end is ignored, which can happen after a
   * refresh has emptied the list.
   */
  private void openSubComment(int position)
  {
    if ((this.comments == null) || (this.comments.size() <= position))
      return;
    Intent intent = new Intent(getContext(), ActivitySubComment.class);
    intent.putExtra("pid", this.comments.get(position).disId);
    intent.putExtra("mid", this.mangaId);
    intent.putExtra("uid", this.comments.get(position).userId);
    intent.putExtra("title", this.title);
    getContext().startActivity(intent);
  }

  /**
   * The menu always has one entry: delete when the logged-in user's id equals the comment's
   * userId, tip-off otherwise. The comment is captured here so the click handler acts on this
   * entry even if the list shifts.
   */
  private void showItemMenu(final int position)
  {
    if ((this.comments == null) || (this.comments.size() <= position))
      return;
    final ChatMessage comment = this.comments.get(position);
    String[] menuItems = new String[1];
    if ((UserSession.getInstance().isLoggedIn()) && (UserSession.getInstance().getUserInfo().getUserId() == comment.userId))
      menuItems[0] = getContext().getString(R.string.mangaCommentDelete);
    else
      menuItems[0] = getContext().getString(R.string.mangaCommentTipoff);
    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
    builder.setItems(menuItems, new DialogInterface.OnClickListener()
    {
      @Override
      public void onClick(DialogInterface dialog, int which)
      {
        switch (which)
        {
        default:
          return;
        case 0:
        }
        // Ownership is checked again at click time, so the action follows the login state when the
        // user chooses, not the label that was shown.
        if ((UserSession.getInstance().isLoggedIn()) && (UserSession.getInstance().getUserInfo().getUserId() == comment.userId))
        {
          ViewMangaCommentList.this.deleteComment(comment.disId);
          return;
        }
        // A tip-off sends a TicketUpdateTask with type 1, the manga id and the comment's disId,
        // and shows the toast without waiting for the result.
        new TicketUpdateTask(1, ViewMangaCommentList.this.mangaId, comment.disId).executeTask(new Void[0]);
        Toast.makeText(ViewMangaCommentList.this.getContext(), R.string.mangaCommentTipoffTips, Toast.LENGTH_SHORT).show();
      }
    });
    builder.setCancelable(true);
    AlertDialog dialog = builder.create();
    dialog.setCanceledOnTouchOutside(true);
    dialog.show();
  }

  /**
   * Replaces deleteTask with a new DeleteCommentTask for disId. Its outcome reaches
   * deleteCallback, which removes the row on success.
   */
  private void deleteComment(int disId)
  {
    if ((this.deleteTask != null) && (this.deleteTask.getStatus() == AsyncTask.Status.FINISHED))
      this.deleteTask.cancel(true);
    this.deleteTask = new DeleteCommentTask(getContext(), disId);
    this.deleteTask.setListener(this.deleteCallback);
    this.deleteTask.executeTask(new Void[0]);
  }

  private void openUserCenter(int userId)
  {
    // An id of 0 means the comment has no user to show; getView also disables the avatar in that
    // case.
    if (userId == 0)
      return;
    Intent intent = ActivityUserCenter.newIntent(getContext(), userId);
    getContext().startActivity(intent);
  }

  @Override
  public void release()
  {
    // An unfinished delete is cancelled so its callback cannot edit the list after release. The
    // listeners are dropped, so rows inflated afterwards get no click handling.
    super.release();
    if ((this.deleteTask != null) && (this.deleteTask.getStatus() != AsyncTask.Status.FINISHED))
      this.deleteTask.cancel(true);
    this.deleteTask = null;
    this.clickListener = null;
    this.longClickListener = null;
  }

  /**
   * A locked thread shows a plain notice with lockedTips or the default text. Otherwise, if
   * lockType is 1 and nobody is logged in, a dialog offers the login screen. Only when neither
   * case applies does it open the post screen, passing requestCode so the result returns to
   * activity. The lock check comes first, so the lock notice wins when both cases apply.
   */
  public void openPostComment(Activity activity, int requestCode, String name)
  {
    AlertDialog.Builder builder = null;
    boolean needsLogin;
    if ((this.lockType == 1) &&(!UserSession.getInstance().isLoggedIn()))
      needsLogin = true;
    else
      needsLogin = false;

    // The builder exists only when one of these conditions holds, and the branches below use it
    // under the same conditions.
    if ((this.locked) || (needsLogin))
    {
      builder = new AlertDialog.Builder(getContext());
      builder.setCancelable(false);
    }
    if (this.locked)
    {
      String tips = TextUtils.isEmpty(this.lockedTips) ? getResources().getString(R.string.commentLockedTips) : this.lockedTips;
      builder.setMessage(tips);
      builder.setPositiveButton(getResources().getString(R.string.btnOk), null);
    }
    else if (needsLogin)
    {
      builder.setMessage(R.string.commentLoginTips);
      builder.setPositiveButton(getResources().getString(R.string.homeUserLogin), new DialogInterface.OnClickListener()
      {
        @Override
        public void onClick(DialogInterface dialog, int which)
        {
          ActivityUserLogin.start(ViewMangaCommentList.this.getContext());
        }
      });
      builder.setNegativeButton(getResources().getString(R.string.btnCancel), null);
    }

    if (builder != null)
    {
      builder.show();
      return;
    }
    // name is substituted into the commentSomething format and becomes the post screen's
    // prompt.
    String prompt = getResources().getString(R.string.commentSomething, new Object[] { name });
    ActivityPostComment.startNewPost(activity, requestCode, this.mangaId, prompt, this.postAllowed, this.postHint);
  }

  @Override
  public void onSpanClick(View view, int id, String topic) {
    MangaLauncher.startWithRefer(getContext(), id, topic);
  }

  @Override
  public void initList(BaseAdapter listAdapter) {
    // The formatter reports link clicks back to onSpanClick. It must exist before parseResult
    // runs, so initList has to come before any page loads.
    contentFormatter = new ReplyTextFormatter();
    contentFormatter.setListener(this);
    adapter = new CommentAdapter();
    super.initList(adapter);
    getListView().setPadding(0, 0, 0, 0);
    getListView().setDivider(null);
  }

  @Override
  protected void onDataLoaded(Object data) {
  }

  @Override
  protected PageInfo parseResult(Object result) {
    // A null result returns null without touching the list or the restriction fields.
    if (result == null)
      return null;
    TopicResponse response = (TopicResponse)result;
    PageInfo pageInfo = new PageInfo();
    pageInfo.count = response.code;
    pageInfo.selected = response.hasNext;

    // The restriction fields are updated only inside this block, so an empty page keeps the values
    // from the previous page.
    if ((response.contents != null) && (response.contents.length > 0))
    {
      ChatMessage[] messages = response.contents;
      int i = messages.length;
      int j = 0;
      while (j < i)
      {
        boolean isNew = true;
        ChatMessage message = messages[j];
        // Only comments with versionCode above 0 get spanned content; getView shows plain text for
        // the rest.
        if (message.versionCode > 0)
          message.content = this.contentFormatter.parse(message.text);

        // Deduplicates by disId across everything already loaded. For example, if disIds 5 and 6
        // are held and a page brings 6 and 7, only 7 is appended.
        Iterator iterator = this.comments.iterator();

        while (iterator.hasNext())
        {
          if (message.disId != ((ChatMessage)iterator.next()).disId)
            continue;
          isNew = false;
        }

        if (isNew) {
          this.comments.add(message);
        }
        j += 1;
      }
      this.adapter.notifyDataSetChanged();
      pageInfo.rank = response.contents.length;
      this.lockType = response.postRestrict;
      this.locked = response.locked;
      this.lockedTips = response.lockedMessage;
      this.postAllowed = response.allowImage;
      this.postHint = response.allowImageTip;
    }
    return pageInfo;
  }

  @Override
  protected Object requestPage(int currentPage) {
    ApiClient apiClient = new ApiClient();
    // The page size is fixed at 50, and the base class supplies currentPage.
    return apiClient.queryDiscussByMid(this.mangaId, currentPage, 50);
  }

  @Override
  public void refresh() {
    // The list is cleared before super.refresh so rows disappear at once, and so the disId check
    // in parseResult does not drop comments that are fetched again.
    if (this.comments != null)
      this.comments.clear();
    if (this.adapter != null)
      this.adapter.notifyDataSetChanged();
    super.refresh();
  }

  public void setMangaId(int mangaId)
  {
    this.mangaId = mangaId;
  }

  public void setTitle(String title) {
    this.title = title;
  }

  private class CommentViewHolder
  {
    RelativeLayout layout;
    TextView name;
    TextView time;
    TextView content;
    TextView comment;
    View top;
    View verified;
    SimpleDraweeView proImg;
    TextView vipTitle;
    CommentLikeLayout likeLayout;
    CommentThumbGridLayout picsLayout;
    SimpleDraweeView pendant;

    private CommentViewHolder() {
    }
  }

  private class CommentAdapter extends BaseAdapter {
    private CommentAdapter() {
    }

    @Override
    public int getCount() {
      if (ViewMangaCommentList.this.comments == null)
        return 0;
      return ViewMangaCommentList.this.comments.size();
    }

    @Override
    public Object getItem(int i) {
      // Returns null, so callers look comments up in comments by position instead.
      return null;
    }

    @Override
    public long getItemId(int i) {
      return i;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup parent) {
      CommentViewHolder holder = null;
      // A view without a holder tag is treated as new and inflated; reused rows keep their
      // listeners and only get new data.
      if ((convertView == null) || (convertView.getTag() == null))
      {
        convertView = LayoutInflater.from(ViewMangaCommentList.this.getContext()).inflate(R.layout.item_comment, parent, false);
        holder = new CommentViewHolder();
        holder.layout = ((RelativeLayout)convertView.findViewById(R.id.layout));
        holder.layout.setOnClickListener(ViewMangaCommentList.this.clickListener);
        holder.layout.setOnLongClickListener(ViewMangaCommentList.this.longClickListener);
        holder.name = ((TextView)convertView.findViewById(R.id.name));
        holder.time = ((TextView)convertView.findViewById(R.id.time));
        holder.comment = ((TextView)convertView.findViewById(R.id.comment));
        holder.content = ((TextView)convertView.findViewById(R.id.content));
        SpanTouchMovement.install(holder.content);
        holder.proImg = ((SimpleDraweeView)convertView.findViewById(R.id.proimg));
        holder.proImg.setOnClickListener(ViewMangaCommentList.this.clickListener);
        holder.verified = convertView.findViewById(R.id.verified);
        holder.top = convertView.findViewById(R.id.top);
        holder.vipTitle = ((TextView)convertView.findViewById(R.id.vip_title));

        holder.likeLayout = (CommentLikeLayout)convertView.findViewById(R.id.like_layout);
        holder.picsLayout = ((CommentThumbGridLayout)convertView.findViewById(R.id.pics_layout));
        holder.pendant = ((SimpleDraweeView)convertView.findViewById(R.id.pendant));

        convertView.setTag(holder);
      } else {
        holder = (CommentViewHolder)convertView.getTag();
      }

      ChatMessage comment = ViewMangaCommentList.this.comments.get(i);
      // Stores this row's position for the shared listeners, which read it back to find the
      // comment.
      holder.layout.setTag(R.id.key_comment_item_layout_tag, Integer.valueOf(i));
      holder.name.setText(comment.name);
      holder.top.setVisibility(comment.isTop ? View.VISIBLE : View.GONE);
      if (TextUtils.isEmpty(comment.versionTag))
        holder.verified.setVisibility(View.GONE);
      else
        holder.verified.setVisibility(View.VISIBLE);
      holder.time.setText(comment.timeInText);
      // Spanned content relies on SpanTouchMovement, installed when the row was inflated, so its
      // links are clickable and lead to onSpanClick.
      holder.content.setText(comment.versionCode > 0 ? comment.content : comment.text);
      holder.comment.setText(String.valueOf(comment.replyCount));
      // The avatar carries the author id for ItemClickListener; it is disabled when the id is 0.
      holder.proImg.setTag(Integer.valueOf(comment.userId));
      holder.proImg.setEnabled(comment.userId == 0 ? false : true);
      if (TextUtils.isEmpty(comment.headUrl))
        holder.proImg.setImageURI((String) null);
      else
        FrescoLoader.display(holder.proImg, comment.headUrl);

      // The VIP title appears only when actor is non-empty and vipStatus is exactly 1.
      if ((TextUtils.isEmpty(comment.actor)) || (comment.vipStatus != 1))
      {
        holder.vipTitle.setVisibility(View.GONE);
      } else {
        holder.vipTitle.setVisibility(View.VISIBLE);
        holder.vipTitle.setText(comment.actor);
      }

      holder.likeLayout.setComment(comment);

      if ((comment.thumbnails == null) || (comment.thumbnails.length == 0))
      {
        holder.picsLayout.setVisibility(View.GONE);
      } else {
        holder.picsLayout.setVisibility(View.VISIBLE);
        holder.picsLayout.setPics(comment.thumbnails);
      }

      if (TextUtils.isEmpty(comment.vipPendant))
      {
        // INVISIBLE rather than GONE keeps the pendant's space, so the layout does not shift
        // between rows.
        holder.pendant.setVisibility(View.INVISIBLE);
      } else {
        holder.pendant.setVisibility(View.VISIBLE);
        FrescoLoader.display(holder.pendant, comment.vipPendant);
      }

      return convertView;
    }
  }

  private class ItemClickListener
  implements View.OnClickListener
{
  private ItemClickListener()
  {
  }

  @Override
  public void onClick(View view)
  {
    // A tap on the avatar reads the user id from the view's tag; a tap on the row reads the
    // position stored under key_comment_item_layout_tag.
    switch (view.getId())
    {
    default:
      return;
    case R.id.proimg:
      ViewMangaCommentList.this.openUserCenter(Integer.valueOf(view.getTag().toString()).intValue());
      return;
    case R.id.layout:
    }
    ViewMangaCommentList.this.openSubComment(Integer.valueOf(view.getTag(R.id.key_comment_item_layout_tag).toString()).intValue());
  }
}

  private class ItemLongClickListener
  implements View.OnLongClickListener
{
  private ItemLongClickListener()
  {
  }

  @Override
  public boolean onLongClick(View view)
  {
    // Returns true only for the row layout, which consumes the long press; any other view returns
    // false.
    switch (view.getId())
    {
    default:
      return false;
    case R.id.layout:
    }
    ViewMangaCommentList.this.showItemMenu(Integer.valueOf(view.getTag(R.id.key_comment_item_layout_tag).toString()).intValue());
    return true;
  }
}

  class DeleteCallback implements DeleteCommentTask.DeleteCommentListener {
    DeleteCallback() {
    }

    @Override
    public void onDeleteSuccess(int commentId, int code, String message) {
      // Removes the first comment whose disId matches and refreshes the adapter. If no comment
      // matches, nothing changes; a failed delete also leaves the list unchanged.
      Iterator iterator = ViewMangaCommentList.this.comments.iterator();
      while (iterator.hasNext())
        if (((ChatMessage)iterator.next()).disId == commentId)
        {
          iterator.remove();
          ViewMangaCommentList.this.adapter.notifyDataSetChanged();
          return;
        }
    }

    @Override
    public void onDeleteFailure(int commentId, int code, String message)
    {
    }
  }
}

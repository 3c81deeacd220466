/*
 * Turns paged topic responses into a comment list and loads each commenter's avatar on demand.
 * parseResult builds each message's display text through the subclass and keeps only messages
 * whose display id is new for that user. It records them in positionMap, which maps a user id to
 * the display ids of that user's rows. CommentAdapter hands row layout to createItemView, then
 * fills the avatar view tagged by makeHeadTag, either from the bitmap cache or through queued
 * downloads weighted toward the scroll direction. onBitmapLoaded trims the cache around the
 * visible rows and pushes each new bitmap into every matching row view it finds, while the
 * response's posting restrictions are kept for checkPostPermission.
 */
package cn.elvetro.manga.ui.hd;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import cn.elvetro.manga.logic.UrlBitmapLoader;
import cn.elvetro.manga.logic.ChatMessage;
import cn.elvetro.manga.logic.AppPaths;
import cn.elvetro.manga.logic.PageInfo;
import cn.elvetro.manga.logic.ShareLauncher;
import cn.elvetro.manga.logic.TopicResponse;
import cn.elvetro.manga.logic.UserSession;
import cn.elvetro.manga.ui.R;
import cn.elvetro.manga.util.ReplyTextFormatter;

import java.util.ArrayList;
import java.util.List;

/**
 * 基础评论列表视图
 */
public abstract class HDViewBaseMangaCommentList extends HDViewNetListBase implements ReplyTextFormatter.OnSpanClickListener, UrlBitmapLoader.OnBitmapListener {
    /**
     * Maps a user id to the display ids of that user's rows; it is used to skip duplicate rows
     * when parsing and to find avatar views when a bitmap arrives.
     */
    private SparseArray<ArrayList<Integer>> positionMap;
    /**
     * Position of the previous getView call, used to guess the scroll direction.
     */
    private int lastPosition;
    protected UrlBitmapLoader bitmapCache;
    protected CommentAdapter adapter;
    /**
     * These three fields are overwritten by each parsed response and read by checkPostPermission.
     */
    private boolean loginRequired = true;
    private boolean locked = true;
    private String lockMsg = "";
    /**
     * Created in setAdapter; null before that call and after release.
     */
    protected List<ChatMessage> items;
    private ReplyTextFormatter imageLoader;
    public Drawable placeholderDrawable = null;

    public HDViewBaseMangaCommentList(Context context) {
        super(context);
    }

    public HDViewBaseMangaCommentList(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HDViewBaseMangaCommentList(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Create item view.
     *
     * @param position    the list position
     * @param convertView {@link android.widget.Adapter#getView(int, View, ViewGroup)}
     * @param parent      {@link android.widget.Adapter#getView(int, View, ViewGroup)}
     * @param item        the item data object
     * @return the item view
     */
    public abstract View createItemView(int position, View convertView, ViewGroup parent, ChatMessage item);

    /**
     * Find the item data object.
     *
     * @param position the position
     * @param disId    the display id
     * @return the item data object
     */
    protected ChatMessage findItem(int position, int disId) {
        // Linear scan in list order that returns the first item with the given disId, or null if
        // there is none.
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).disId == disId) {
                return items.get(i);
            }
        }
        return null;
    }

    /**
     * Build content string.
     *
     * @param loader loader builder
     * @param item   item data
     * @return the content string
     */
    public abstract CharSequence buildContentText(ReplyTextFormatter loader, ChatMessage item);

    /**
     * Bitmap load callback.
     *
     * @param targetKey bitmap target key
     * @param bitmap    bitmap instance
     */
    @Override
    public void onBitmapLoaded(int targetKey, Bitmap bitmap) {
        if (bitmap == null || items == null || positionMap == null || this.getListView() == null)
            return;

        // 查询需要释放的范围，上下保留一页空间不释放
        int firstRunIndex = getFirstVisiblePosition();
        int lastRunIndex = getLastVisiblePosition();
        if (lastRunIndex < firstRunIndex) {
            return;
        }

        // 如果不在屏幕范围内，则忽略
        int screenHeight = lastRunIndex - firstRunIndex;
        // screenHeight counts the visible rows minus one. Example: first 10 and last 16 give 6, a
        // cache cap of 18 bitmaps and a kept window of positions 4 to 22.
        int pageSize = screenHeight * 3;
        int count = screenHeight * 1;
        int startIndex = firstRunIndex - count;
        int endIndex = lastRunIndex + count;
        boolean contains = false;
        for (int i = startIndex; i <= endIndex; i++) {
            if (i >= 0 && i < items.size() && items.get(i).userId == targetKey) {
                contains = true;
                break;
            }
        }
        if (!contains) {
            return;
        }

        // 如果缓存数量大于页面数量
        for (int i = 0; i < items.size() && bitmapCache.bitmapCount() > pageSize; i++) {
            // if not shown near page, remove outside cache
            if (i < startIndex || i > endIndex && bitmapCache.hasBitmap(items.get(i).userId)) {
                // if exists in next near page, do not remove
                boolean hasNext = false;
                // Eviction stops as soon as the cache is back at or under pageSize. Items before
                // the window, or after it with a cached bitmap, lose that bitmap unless their user
                // also appears inside the window, because one cached bitmap serves all of a user's
                // rows.
                for (int j = startIndex; j <= endIndex; j++) {
                    if (j >= 0 && j < items.size() && items.get(j).userId == items.get(i).userId) {
                        hasNext = true;
                        break;
                    }
                }

                if (!hasNext) {
                    bitmapCache.removeBitmap(items.get(i).userId);
                }
            }
        }

        // 加载缓存
        bitmapCache.putBitmap(targetKey, bitmap);

        // 检测当前用户等待加载的有效项，加载图片
        ArrayList<Integer> list = positionMap.get(targetKey);
        // Every row of this user gets the bitmap, found through the makeHeadTag tag; row views
        // that are not attached are skipped and pick the bitmap up from the cache in getView.
        if (list != null) {
            ImageView imageView = null;
            for (int disId : list) {
                imageView = (ImageView) findViewWithTag(this.makeHeadTag(disId));
                if (imageView != null) {
                    imageView.setImageBitmap(bitmap);
                }
            }
        }
    }

    /**
     * Span click callback.
     *
     * @param widget view that contains span
     * @param userId user id
     * @param nick   user nick
     */
    @Override
    public void onSpanClick(View widget, int userId, String nick) {
        ShareLauncher.openShareList(getContext(), userId, nick);
    }

    /**
     * Init the item adapter.
     *
     * @param adapter not used, the comment adapter is used instead
     */
    @Override
    public void setAdapter(BaseAdapter adapter) {
        // The argument is ignored. All state is created before super.setAdapter, because setting the
        // adapter there may call getCount, which reads items.
        this.adapter = new CommentAdapter();
        items = new ArrayList<>();
        positionMap = new SparseArray<>();
        bitmapCache = new UrlBitmapLoader();
        bitmapCache.setListener(2, this);
        bitmapCache.setCacheDir(AppPaths.getUserHeadDir());
        imageLoader = new ReplyTextFormatter();
        imageLoader.setListener(this);
        placeholderDrawable = getContext().getResources().getDrawable(R.drawable.hd_v);
        super.setAdapter(this.adapter);
    }

    /**
     * Append list items. we do not need to append data.
     *
     * @param rspObj the request data object.
     */
    @Override
    protected void appendItems(Object rspObj) {
    }

    /**
     * Parse the request response data.
     *
     * @param rspObj the response data object.
     * @return the page info
     */
    @Override
    protected PageInfo parseResult(Object rspObj) {
        // A null response returns null before any state is touched.
        if (rspObj == null) {
            return null;
        }

        TopicResponse response = (TopicResponse) rspObj;
        // Posting needs a login only when postRestrict is exactly 1.
        this.loginRequired = response.postRestrict == 1;
        this.locked = response.locked;
        this.lockMsg = response.lockedMessage;

        PageInfo page = new PageInfo();
        // Maps the response onto PageInfo: selected carries hasNext, count carries the response
        // code, and rank carries the number of contents received, including any later skipped as
        // duplicates.
        page.selected = response.hasNext;
        page.count = response.code;
        page.title = response.message;
        if (response.contents != null && response.contents.length > 0) {
            page.rank = response.contents.length;

            // 设置每个元素的内容
            ArrayList<Integer> list;
            for (ChatMessage item : response.contents) {
                item.content = buildContentText(imageLoader, item);
                // A message is added only when its disId is not yet listed under its user, so a
                // page fetched twice does not duplicate rows; a new user gets a fresh one-element
                // list.
                if (positionMap.indexOfKey(item.userId) >= 0) {
                    boolean contained = false;
                    for (Integer disId : positionMap.get(item.userId)) {
                        if (item.disId == disId) {
                            contained = true;
                            break;
                        }
                    }
                    if (!contained) {
                        positionMap.get(item.userId).add(item.disId);
                        items.add(item);
                    }
                } else {
                    list = new ArrayList<>();
                    list.add(item.disId);
                    positionMap.append(item.userId, list);
                    items.add(item);
                }
            }
            // The adapter is notified only when contents are present; an empty page leaves it
            // untouched.
            adapter.notifyDataSetChanged();
        }

        return page;
    }

    /**
     * make head view tag.
     *
     * @param disId display id
     * @return the head view tag
     */
    protected Object makeHeadTag(int disId) {
        // Subclasses must tag each row's avatar ImageView with this value, because getView and
        // onBitmapLoaded look it up with findViewWithTag; a mismatch leaves the avatar unset.
        return String.format("head_%d", disId);
    }

    /**
     * Comment List Adapter, inner class.
     */
    class CommentAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // 获得单元项数据对象
            ChatMessage item = items.get(position);

            // 创建子类自定义列表项布局
            convertView = createItemView(position, convertView, parent, item);

            // A row without a tagged avatar view gets no image loading.
            ImageView iconView = (ImageView) convertView.findViewWithTag(makeHeadTag(item.disId));
            if (iconView != null) {
                // 假设滚动方向，前进
                boolean scrollForward = position >= lastPosition;

                // 记录本次位置
                lastPosition = position;

                // 当前可见范围
                int firstRunIndex = HDViewBaseMangaCommentList.this.getFirstVisiblePosition();
                int lastRunIndex = HDViewBaseMangaCommentList.this.getLastVisiblePosition();

                // 如果头像已经被缓存
                Bitmap bitmap = bitmapCache.getBitmap(item.userId);
                // A cached bitmap is shown directly; otherwise a placeholder is shown while loads
                // are queued, and the current row's user is enqueued in every case, even when the
                // visible range is empty.
                if (bitmap != null) {
                    iconView.setImageBitmap(bitmap);
                } else {
                    iconView.setImageResource(R.drawable.cbg);

                    // 取消不在屏幕内的下载队列
                    if (lastRunIndex > firstRunIndex) {
                        // 获取屏幕内的用户ID列表
                        int[] exceptIds = new int[lastRunIndex - firstRunIndex];
                        // exceptIds covers positions first to last - 1, and positions outside the
                        // list contribute 0; every other queued download is cancelled, so the
                        // visible rows come first.
                        for (int i = 0; i < exceptIds.length; i++) {
                            int curPosition = firstRunIndex + i;
                            exceptIds[i] = (curPosition >= 0 && curPosition < items.size()) ? items.get(curPosition).userId : 0;
                        }
                        bitmapCache.cancelQueued(exceptIds);

                        // 预加载，如果往下滚动，优先加载下面，否则优先加载上面
                        int preloadScreen = 1;
                        // Example: first 10 and last 16 give 12 preloads; scrolling forward
                        // enqueues positions 10 to 21, scrolling backward enqueues 16 down to 5,
                        // and positions outside the list are skipped.
                        int preloadCount = (lastRunIndex - firstRunIndex) * (preloadScreen * 2);
                        int preloadStep = scrollForward ? 1 : -1;
                        int startPosition = scrollForward ? firstRunIndex : lastRunIndex;
                        for (int i = 0; i < preloadCount; i++) {
                            int curPosition = startPosition + (preloadStep * i);
                            if (curPosition >= 0 && curPosition < items.size()) {
                                bitmapCache.enqueue(items.get(curPosition).userId, items.get(curPosition).headUrl);
                            }
                        }
                    }

                    // 不管如何，加入加载队列
                    bitmapCache.enqueue(item.userId, item.headUrl);
                }
            }

            return convertView;
        }
    }

    /**
     * 提示登录
     */
    public void gotoLogin() {
        Intent intent = new Intent(getContext(), HDActivityLogin.class);
        getContext().startActivity(intent);
    }

    /**
     * 释放资源
     */
    @Override
    public void release() {
        // After the base release, the loader and both lists are released and set to null.
        super.release();

        if (bitmapCache != null) {
            bitmapCache.release();
            bitmapCache = null;
        }

        if (items != null) {
            items.clear();
            items = null;
        }

        if (positionMap != null) {
            positionMap.clear();
            positionMap = null;
        }
    }

    @Override
    public void refresh() {
        // Clears parsed data and pending avatar downloads, and notifies the adapter so the list
        // shows empty, before handing over to super.refresh.
        if (items != null) {
            items.clear();
        }
        if (positionMap != null) {
            positionMap.clear();
        }
        if (bitmapCache != null) {
            bitmapCache.clearQueue();
        }
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        super.refresh();
    }

    /**
     * 通知列表数据改变
     */
    public void notifyAdapterChanged() {
        adapter.notifyDataSetChanged();
    }

    /**
     * 获取发送评论是否需要登录
     *
     * @return 是否需要登录才能进行评论
     */
    public boolean isLoginRequired() {
        return loginRequired;
    }

    /**
     * 评论是否已锁定
     *
     * @return 评论是否已锁定
     */
    public boolean isLocked() {
        return locked;
    }

    /**
     * 获取评论锁定消息
     *
     * @return 评论锁定消息
     */
    public String getLockMsg() {
        return lockMsg;
    }

    /**
     * 获取评论列表原始数据
     *
     * @return 评论列表原始数据
     */
    public List<ChatMessage> getData() {
        return this.items;
    }

    /**
     * 显示消息
     *
     * @return 是否有权限发送评论
     */
    public boolean checkPostPermission() {
        // isLoggedIn is also true when posting needs no login. isUserOk is true when posting is
        // blocked, either because the topic is locked or the user is not logged in, so the method
        // returns true only when posting is allowed.
        boolean isLoggedIn = !isLoginRequired() || UserSession.getInstance().isLoggedIn();
        boolean isUserOk = isLocked() || !isLoggedIn;

        if (!isUserOk) {
            return true;
        } else {
            AlertDialog.Builder con = new AlertDialog.Builder(this.getContext());
            // A lock takes priority over the login prompt, and an empty lock message falls back to
            // a default string.
            if (isLocked()) {
                String lockMsg = getLockMsg();
                if (TextUtils.isEmpty(lockMsg)) {
                    lockMsg = this.getContext().getString(R.string.commentReplyLockedTips);
                }
                con.setMessage(lockMsg);
                con.setPositiveButton(this.getContext().getString(R.string.btnOk), null);
            } else if (!isLoggedIn) {
                con.setMessage(R.string.commentWithLoginTips);
                // The login button opens the login screen; the method returns false either way.
                con.setPositiveButton(this.getContext().getString(R.string.homeUserLogin), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        gotoLogin();
                    }
                });
                con.setNegativeButton(this.getContext().getString(R.string.btnCancel), null);
            }

            AlertDialog dia = con.create();
            dia.setCancelable(true);
            dia.setCanceledOnTouchOutside(true);
            dia.show();
            return false;
        }
    }

    /**
     * 设置评论列表数据
     */
    public void setData(List<ChatMessage> items) {
        // Appends to the current items rather than replacing them; setAdapter must already have
        // created the list.
        this.items.addAll(items);
        adapter.notifyDataSetChanged();
    }

}

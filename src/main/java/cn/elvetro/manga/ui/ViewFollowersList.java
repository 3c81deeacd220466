/*
 * Paged list of users fetched from getFollowing or getFollowers, where each row can be followed or
 * unfollowed in place. The base list calls requestPage for each page, and parseResult appends the
 * returned users to the followers list that backs FollowerAdapter. A follow-button click starts a
 * FollowTask, which shows the row's spinner, calls the API and, on success, flips the row's
 * followed flag before redrawing. configure must supply the user id, keyword and list type before
 * pages are requested, and release drops the adapter, listener and list.
 */
package cn.elvetro.manga.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.elvetro.manga.logic.ApiClient;
import cn.elvetro.manga.logic.BaseResponse;
import cn.elvetro.manga.logic.FollowerInfo;
import cn.elvetro.manga.logic.PageInfo;
import cn.elvetro.manga.logic.UserListResult;
import cn.elvetro.manga.logic.UserSession;
import cn.elvetro.manga.md.activity.ActivityUserCenter;
import cn.elvetro.manga.md.activity.ActivityUserLogin;
import cn.elvetro.manga.md.stat.ActionNameEvent;
import cn.elvetro.manga.util.BaseAsyncTask;
import cn.elvetro.manga.util.LoginExpiredHandler;

import java.util.ArrayList;
import java.util.List;

public class ViewFollowersList extends ViewNetListBase {

    /**
     * Reads straight from the outer followers list; a null list counts as empty, so the adapter
     * stays usable before the list is created and after release.
     */
    class FollowerAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            if (followers == null) {
                return 0;
            } else {
                return followers.size();
            }
        }

        @Override
        public Object getItem(int position) {
            // Out-of-range positions return null instead of throwing; getItemId likewise returns 0
            // for them and the position otherwise.
            if (followers == null || followers.size() <= position) {
                return null;
            } else {
                return followers.get(position);
            }
        }

        @Override
        public long getItemId(int position) {
            if (followers == null || followers.size() <= position) {
                return 0;
            } else {
                return position;
            }
        }

        @Override
        public View getView(int position, View v, ViewGroup vg) {
            ViewHolder holder = null;

            // Rows are inflated once and their child views cached in a ViewHolder on the row's
            // tag; recycled rows reuse that holder.
            if (v == null) {
                v = LayoutInflater.from(getContext()).inflate(
                        R.layout.item_list_follower, null);

                holder = new ViewHolder();
                holder.logo = (ImageView) v.findViewById(R.id.item_logo);
                holder.vipIcon = (ImageView) v.findViewById(R.id.iv_vip);
                holder.followButton = (Button) v.findViewById(R.id.bt_follow);
                holder.progressBar = (ProgressBar) v
                        .findViewById(R.id.progressBar);
                holder.nameText = (TextView) v.findViewById(R.id.tv_name);
                holder.articleText = (TextView) v
                        .findViewById(R.id.tv_article);
                holder.followerText = (TextView) v
                        .findViewById(R.id.tv_follower);

                v.setTag(holder);
            } else {
                holder = (ViewHolder) v.getTag();
            }

            FollowerInfo followerinfo = followers.get(position);

            // The row keeps its uid under a keyed tag for the layout click case; further down, the
            // follow button keeps its position and the spinner a uid plus "progressBar" tag that
            // FollowTask.onPreExecute searches for.
            v.setTag(R.id.key_follower_item_layout_tag,
                    followerinfo.uid);
            v.setOnClickListener(clickListener);

            // The button is made INVISIBLE, keeping its space, only on the signed-in user's own
            // row. Setting visibility on every bind also brings back a button the click handler
            // set to GONE once the adapter redraws.
            if (UserSession.getInstance().isLoggedIn()) {
                if (followerinfo.uid == UserSession
                        .getInstance().getUserInfo().getUserId()) {
                    holder.followButton.setVisibility(View.INVISIBLE);
                } else {
                    holder.followButton.setVisibility(View.VISIBLE);
                }
            } else {
                holder.followButton.setVisibility(View.VISIBLE);
            }

            holder.nameText.setText(followerinfo.name);
            holder.articleText.setText(getResources().getString(
                    R.string.article_num, followerinfo.articles));
            holder.followerText.setText(getResources().getString(
                    R.string.follower_num, followerinfo.followers));
            holder.logo.setImageURI(Uri.parse(followerinfo.avatar));
            // Only followed == 1 counts as followed; any other value gets the unfollowed text,
            // color and background.
            if (followerinfo.followed == 1) {
                updateFollowButton(holder.followButton, true);
            } else {
                updateFollowButton(holder.followButton, false);
            }
            // The spinner is hidden on every bind; FollowTask shows it again by tag while its
            // request runs.
            holder.progressBar.setVisibility(View.GONE);
            holder.progressBar.setTag(followerinfo.uid + "progressBar");
            holder.followButton.setTag(position);
            holder.followButton.setOnClickListener(clickListener);

            return v;
        }

    }

    /**
     * Follow or unfollow request for one row, where action 1 means follow and any other value
     * unfollow. onPreExecute shows the spinner, doInBackground calls requestFollow, and
     * onPostExecute hands the response to handleFollowResult.
     */
    class FollowTask extends BaseAsyncTask {

        private int position;
        private ProgressBar progressBar;
        private int action;

        public FollowTask(int pos, int action) {
            this.position = pos;
            this.action = action;
        }

        protected BaseResponse requestFollow(Void... params) {
            ApiClient client = new ApiClient();
            // The third argument is true when action is not 1, that is for an unfollow; the
            // keyword from configure is passed along.
            BaseResponse response = client.followUser(
                    followers.get(position).uid, keyword, action != 1);

            return response;
        }

        protected void handleFollowResult(BaseResponse response) {
            super.onPostExecute(response);

            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }
            // followed only changes after a response with code 0. A failed request keeps the
            // old state and shows the failure toast.
            if (response != null && response.code == 0) {
                // The bounds and null checks cover a list emptied by refresh or release while the
                // request ran.
                if (followers != null && position < followers.size()) {
                    if (action == 1) {
                        followers.get(position).followed = 1;
                    } else {
                        followers.get(position).followed = 0;
                    }
                }

                showFollowToast(true, action);
            } else {
                showFollowToast(false, action);
            }
            // Redrawing rebinds every row, restoring the follow button the click hid and styling
            // it from the updated flag.
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            // The response goes to LoginExpiredHandler.handleErrorResult whether the request
            // succeeded or not.
            LoginExpiredHandler.handleErrorResult(getContext(), response);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return requestFollow((Void[]) params);
        }

        @Override
        protected void onPostExecute(Object data) {
            handleFollowResult((BaseResponse) data);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The spinner is found through the tag getView set, so it belongs to whichever row is
            // currently bound to that uid.
            progressBar = (ProgressBar) getListView().findViewWithTag(
                    (followers.get(position).uid + "progressBar"));
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    class ItemClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // One listener serves both the follow buttons and the rows, told apart by view id.
            switch (v.getId()) {
            case R.id.bt_follow:
                // A signed-out user is sent to the login screen and no request starts.
                if (!UserSession.getInstance().isLoggedIn()) {
                    ActivityUserLogin.start(getContext());
                    return;
                }

                int position = (Integer) v.getTag();

                int action;
                int follow;
                // A followed user gets an unfollow (action 0, event value 2); anyone else gets a
                // follow (action 1, event value 1).
                if (followers.get(position).followed == 1) {
                    follow = 2;
                    action = 0;
                } else {
                    follow = 1;
                    action = 1;
                }

                // The button stays hidden until handleFollowResult redraws the list.
                v.setVisibility(View.GONE);
                new FollowTask(position, action).executeTask(new Void[0]);

                // 用户关注或取消关注
                new ActionNameEvent(
                        followers.get(position).uid, follow, 43).send();
                break;

            case R.id.layout:
                // The uid comes from the keyed tag getView set on the row and is passed to
                // ActivityUserCenter as the "uid" extra.
                int uid = (Integer) v
                        .getTag(R.id.key_follower_item_layout_tag);

                getContext().startActivity(
                        new Intent(getContext(),
                                ActivityUserCenter.class).putExtra("uid",
                                uid));
                break;

            }
        }

    }

    class ViewHolder {
        ImageView logo;
        ImageView vipIcon;
        TextView nameText;
        TextView articleText;
        TextView followerText;
        Button followButton;
        ProgressBar progressBar;
    }

    private FollowerAdapter adapter;
    /**
     * userId, keyword and listType are set by configure and read by requestPage and FollowTask;
     * listType 0 or 2 selects getFollowing, and any other value selects getFollowers.
     */
    private int userId;
    private String keyword;
    private int listType;
    private List<FollowerInfo> followers;
    private ItemClickListener clickListener;
    /**
     * Inflated once by the first non-empty page in parseResult and reused after that.
     */
    private View footer;

    public ViewFollowersList(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        initList();
    }

    public ViewFollowersList(Context context, AttributeSet attrs) {
        super(context, attrs);

        initList();
    }

    public ViewFollowersList(Context context) {
        super(context);
        initList();
    }

    private void updateFollowButton(Button button, boolean follow) {
        button.setText(getResources().getString(
                follow ? R.string.followed : R.string.unfollowed));

        button.setTextColor(getResources().getColor(
                follow ? R.color.text_light_2 : R.color.text_embed));

        button.setBackgroundResource(follow ? R.drawable.shape_round_border_40_followed
                : R.drawable.shape_round_border_40_unfollowed);
    }

    private void showFollowToast(boolean followSuccess, int follow) {
        if (follow == 1) {
            if (followSuccess) {
                Toast.makeText(
                        getContext(),
                        getResources().getString(R.string.followed_success),
                        Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getContext(),
                        getResources().getString(R.string.followed_failed),
                        Toast.LENGTH_SHORT).show();
            }
        } else {
            if (followSuccess) {
                Toast.makeText(
                        getContext(),
                        getResources().getString(R.string.unfollowed_success),
                        Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(
                        getContext(),
                        getResources().getString(R.string.unfollowed_failed),
                        Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Runs from every constructor; the adapter is handed to the base list before the followers
     * list exists, which works because getCount treats a null list as empty.
     */
    private void initList() {
        adapter = new FollowerAdapter();
        super.initList(adapter);

        followers = new ArrayList<FollowerInfo>();
        clickListener = new ItemClickListener();

        ListView listView = getListView();
        // Top padding with clipToPadding off puts the first row below the top bar while letting
        // rows scroll up under it.
        listView.setPadding(
                0,
                (int) getResources().getDimension(
                        R.dimen.top_bar_margin_bottom), 0, 0);

        Drawable divider = getResources().getDrawable(R.drawable.bg_line_main);
        listView.setDivider(divider);
        listView.setClipToPadding(false);
        listView.setClipChildren(false);
    }

    @Override
    public void release() {
        super.release();

        // Once these are null, the adapter reports no rows, and refresh skips its own clearing
        // step.
        adapter = null;
        clickListener = null;
        followers.clear();
        followers = null;
    }

    public void configure(int id, String key, int type) {
        this.userId = id;
        this.keyword = key;
        this.listType = type;
    }

    /**
     * Left empty because parseResult already appends the users and updates the adapter.
     */
    @Override
    protected void onDataLoaded(Object result) {
    }

    @Override
    protected PageInfo parseResult(Object result) {
        // Returns null for a null result. Otherwise selected gets hasNext, count gets the response
        // code, and rank gets the number of users, which stays at its default on an empty page.
        PageInfo info = null;

        if (result != null) {
            UserListResult listResult = (UserListResult) result;
            info = new PageInfo();
            info.selected = listResult.hasNext;
            info.count = listResult.code;
            if (listResult.users != null && listResult.users.length > 0) {
                info.rank = listResult.users.length;
                for (FollowerInfo follower : listResult.users) {
                    followers.add(follower);
                }

                adapter.notifyDataSetChanged();

                if (footer == null) {
                    footer = LayoutInflater.from(getContext()).inflate(
                            R.layout.item_foot_list_follower, null);
                }

                // Removing the footer before adding it keeps it there at most once, and only on
                // the last page, where hasNext is false.
                getListView().removeFooterView(footer);
                if (!listResult.hasNext) {
                    getListView().addFooterView(footer);
                }
            }

        }

        return info;
    }

    @Override
    protected Object requestPage(int page) {

        Object result;
        // Pages are fetched 20 at a time, and the page number is passed through unchanged.
        if (this.listType == 0 || this.listType == 2) {
            result = new ApiClient().getFollowing(this.userId, this.keyword,
                    page, 20);
        } else {
            result = new ApiClient().getFollowers(this.userId, this.keyword,
                    page, 20);
        }

        return result;
    }

    @Override
    public void refresh() {
        // Clearing the list and redrawing before the base refresh runs means reloaded pages are
        // not appended to the old rows.
        if (this.followers != null) {
            this.followers.clear();
        }

        if (this.adapter != null) {
            this.adapter.notifyDataSetChanged();
        }

        super.refresh();
    }

}

/*
 * Shows another user's profile for the positive "uid" argument. onCreateView binds the views,
 * creates a cached avatar loader and starts UserInfoTask, which fetches the profile through
 * ApiClient off the main thread. On success the result is kept in userInfo, and showUserInfo fills
 * in the name, gender icon and avatar. It also enables or greys out the favourites and comments
 * entries according to the privacy bits in mask. Taps on those entries go to a UserActionListener
 * with the user's id and name; a failed load shows an error in the loading box, and tapping it
 * reloads; onDestroyView releases the loader and cancels any running task.
 */
package cn.elvetro.manga.ui.hd;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.elvetro.manga.logic.ApiClient;
import cn.elvetro.manga.logic.AppPaths;
import cn.elvetro.manga.logic.UrlBitmapLoader;
import cn.elvetro.manga.logic.UserInfoResult;
import cn.elvetro.manga.ui.R;
import cn.elvetro.manga.util.BaseAsyncTask;

public class FragmentOtherUserCenter extends BukaHDBaseFragment 
    implements View.OnClickListener, UrlBitmapLoader.OnBitmapListener, HDViewLoadingBox.LoadingBoxListener
{
    /**
     * Runs the profile request in the background and applies the result on the main thread; each
     * use of loadingBox is null-checked.
     */
    class UserInfoTask extends BaseAsyncTask<Void, Void, UserInfoResult>
    {
        @Override
        protected UserInfoResult doInBackground(Void... params) {
            ApiClient client = new ApiClient();
            return client.getUserInfo(userId);
        }
        
        @Override
        protected void onPostExecute(UserInfoResult result)
        {
            super.onPostExecute(result);

            if (loadingBox != null)
                loadingBox.hide();
            
            // A null result or a non-zero code counts as failure; userInfo then keeps its previous
            // value, so the click handlers go on using the last good profile.
            if (result != null && result.code == 0)
            {
                userInfo = result;
                showUserInfo(userInfo);
            }
            else if (loadingBox != null)
            {
                // The error box's tip click calls onTipsClick, which restarts the load.
                loadingBox.showError(0);
            }    
        }
        
        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            
            if (loadingBox != null)
                loadingBox.hideAfterDelay(300L);
        }
    }
    
    public interface UserActionListener
    {
        public void onFavoriteClicked(int userId, String userName);
        public void onCommentClicked(int userId, String userName);
    }
    
    /**
     * Read from the "uid" argument; zero or below means no view is created.
     */
    private int userId;
    /**
     * Set only after a successful load; favourite and comment clicks are ignored while it is null.
     */
    private UserInfoResult userInfo;
    
    private ImageView headImage;
    private TextView nameText;
    private TextView favoriteText;
    private TextView commentText;
    private LinearLayout favoriteLayout;
    private LinearLayout commentLayout;
    private ImageView favoriteLogo;
    private ImageView commentLogo;
    private HDViewLoadingBox loadingBox;
    
    private UrlBitmapLoader userLoader;
    
    private UserInfoTask infoTask;
    private UserActionListener actionListener;
    
    /**
     * Pops the back stack when there is an entry to pop; otherwise removes this fragment directly,
     * so the back button closes the screen either way.
     */
    private void closeSelf()
    {
        if (!getActivity().getSupportFragmentManager().popBackStackImmediate())
        {
            getActivity().getSupportFragmentManager().beginTransaction().remove(this).commit();
        }
    }
    
    private void showUserInfo(UserInfoResult info)
    {
        // The avatar request is keyed by userId so that onBitmapLoaded can drop bitmaps meant for
        // another user.
        userLoader.enqueue(userId, info.head);
        
        nameText.setText(info.name);
        // Gender 2 gets the female icon and gender 1 the male icon; any other value leaves the
        // name without a gender drawable.
        if (info.gender == 2)
            nameText.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.female), null);
        else if (info.gender == 1)
            nameText.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.male), null);
        
        // The pronoun passed into the entry texts is "she" only for gender 2 and "he" for every
        // other value, including unknown.
        int id = info.gender == 2 ? R.string.she : R.string.he;
        
        String gender = getActivity().getString(id);
        
        // A set bit hides an item: 0x1 hides favourites and 0x2 hides comments. So mask 2 shows
        // favourites but disables comments, and mask 3 disables both.
        boolean hasFavorite = (info.mask & 0x1) == 0;
        boolean hasComment = (info.mask & 0x2) == 0;
        
        if (hasFavorite)
        {
            favoriteText.setText(getActivity().getString(R.string.hd_show_other_user_favorite, gender));
            favoriteText.setEnabled(true);
            favoriteLayout.setClickable(true);
            favoriteLogo.setEnabled(true);
        }
        else
        {
            favoriteText.setText(getActivity().getString(R.string.hd_not_show_other_user_favorite, gender));
            favoriteText.setEnabled(false);
            favoriteLayout.setClickable(false);
            favoriteLogo.setEnabled(false);
        }

        if (hasComment)
        {
            commentText.setText(getActivity().getString(R.string.hd_show_other_user_comment, gender));
            commentText.setEnabled(true);
            commentLayout.setClickable(true);
            commentLogo.setEnabled(true);
        }
        else
        {
            commentText.setText(getActivity().getString(R.string.hd_not_show_other_user_comment, gender));
            commentText.setEnabled(false);
            commentLayout.setClickable(false);
            commentLogo.setEnabled(false);
        }
    }
    
    private void loadUserInfo()
    {
        // Cancels an unfinished earlier request so that a retry never leaves two tasks updating
        // the same views.
        if (infoTask != null && infoTask.getStatus() != AsyncTask.Status.FINISHED)
            infoTask.cancel(true);

        infoTask = new UserInfoTask();
        infoTask.executeTask(new Void[0]);
    }
    
    @Override
    public void onBitmapLoaded(int id, Bitmap bitmap)
    {
        // Ignores null bitmaps and any bitmap loaded for an id other than the current user.
        if (headImage != null && bitmap != null && id == userId)
            headImage.setImageBitmap(bitmap);
    }
    
    public void setActionListener(UserActionListener listener)
    {
        actionListener = listener;
    }
    
    @Override
    public void onTipsClick(int id)
    {
        loadUserInfo();
    }
    
    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
        case R.id.back_btn:
            closeSelf();
            break;

        case R.id.layout_favorite:
            // Both entries need the loaded profile for the user name, and showUserInfo also makes
            // them unclickable when the mask hides them.
            if (actionListener != null && userInfo != null)
                actionListener.onFavoriteClicked(userId, userInfo.name);
            break;
            
        case R.id.layout_comment:
            if (actionListener != null && userInfo != null)
                actionListener.onCommentClicked(userId, userInfo.name);
            break; 
            
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = null;
        
        Bundle args = getArguments();
        if (args != null)
            userId = args.getInt("uid");
        
        // Without a valid user id the fragment returns no view, and no loader or task is created.
        if (userId <= 0)
            return view;
        
        view = inflater.inflate(R.layout.hd_fragment_other_user_center, container, false);
        
        view.findViewById(R.id.back_btn).setOnClickListener(this);

        headImage = (ImageView) view.findViewById(R.id.user_head);
        nameText = (TextView) view.findViewById(R.id.user_name);
        favoriteText = (TextView) view.findViewById(R.id.user_favorite);
        commentText = (TextView) view.findViewById(R.id.user_comment);
        favoriteLayout = (LinearLayout) view.findViewById(R.id.layout_favorite);
        favoriteLayout.setOnClickListener(this);
        commentLayout = (LinearLayout) view.findViewById(R.id.layout_comment);
        commentLayout.setOnClickListener(this);
        favoriteLogo = (ImageView) view.findViewById(R.id.user_favorite_logo);
        commentLogo = (ImageView) view.findViewById(R.id.user_comment_logo);
        loadingBox = (HDViewLoadingBox) view.findViewById(R.id.loading_box);
        loadingBox.setViewLoadingBoxListener(this);

        userLoader = new UrlBitmapLoader();
        userLoader.setListener(1, this);
        userLoader.setCacheDir(AppPaths.getUserHeadDir());

        loadUserInfo();
        
        return view;
    }
    
    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        
        // no loader exists when no view was created
        if (userLoader != null)
            userLoader.release();
        userLoader = null;
        
        // Cancelling the pending request keeps its onPostExecute from running against views that
        // have been torn down.
        if (infoTask != null && infoTask.getStatus() != AsyncTask.Status.FINISHED)
            infoTask.cancel(true);
        
        infoTask = null;
    }
}

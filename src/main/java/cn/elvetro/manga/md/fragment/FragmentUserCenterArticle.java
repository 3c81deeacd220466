/*
 * Shows a paged list of one user's articles. requestData fetches 20 at a time, starting at 0 on
 * refresh or at the current count otherwise, and keeps the raw page in articleList. onDataLoaded
 * then merges that page into articles, skipping ids already present, so requestData must come
 * before it. Each row is a UserCenterPassageView. Its pictures load at bind time unless the list
 * is scrolling, and for every row on screen once scrolling stops. A long press lets the user
 * delete an article with DeleteArticleTask, but only when userId is the signed-in user's. That
 * task removes the article locally, refreshes the adapter and posts a Target event on EventBus.
 */
package cn.elvetro.manga.md.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import cn.elvetro.manga.logic.ApiClient;
import cn.elvetro.manga.logic.BaseResponse;
import cn.elvetro.manga.logic.ReferConstants;
import cn.elvetro.manga.logic.UserSession;
import cn.elvetro.manga.md.activity.ActivityArticleDetail;
import cn.elvetro.manga.md.model.PagedListResult;
import cn.elvetro.manga.md.model.PostSummary;
import cn.elvetro.manga.md.model.order.Target;
import cn.elvetro.manga.md.widget.UserCenterPassageView;
import cn.elvetro.manga.util.BaseAsyncTask;
import cn.elvetro.manga.util.LoginExpiredHandler;
import cn.elvetro.wbk.ui.R;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.List;

public class FragmentUserCenterArticle extends FragmentUserCenterBase {

    /**
     * Holds the last page fetched by requestData; onDataLoaded reads its items.
     */
    private PagedListResult articleList;
    private List<PostSummary> articles = new ArrayList<>();

    private class ArticleViewHolder extends RecyclerView.ViewHolder {
        public UserCenterPassageView passageView;

        public ArticleViewHolder(View v) {
            super(v);
            passageView = (UserCenterPassageView) v;
        }
    }

    @Override
    protected int getDataCount() {
        return articles.size();
    }

    @Override
    protected void onScrollIdle() {
        for(int i = 0;i < recyclerView.getChildCount();i++){
            View child = recyclerView.getChildAt(i);
            if(child instanceof UserCenterPassageView){
                UserCenterPassageView passageView = (UserCenterPassageView) child;
                passageView.loadPics();
            }
        }
    }

    @Override
    protected int getLoadMoreThreshold() {
        return layoutManager.findLastVisibleItemPosition();
    }

    @Override
    protected RecyclerView.ViewHolder createItemHolder(ViewGroup parent) {
        // The row view is built in code rather than inflated, and the holder casts it straight
        // back.
        View v = new UserCenterPassageView(getActivity(),null);
        ArticleViewHolder holder = new ArticleViewHolder(v);
        return holder;
    }

    @Override
    protected void bindItemHolder(RecyclerView.ViewHolder holder, final int position) {
        ArticleViewHolder passageHolder = (ArticleViewHolder) holder;
        PostSummary passage = articles.get(position);
        UserCenterPassageView passageView = passageHolder.passageView;
        passageView.setModel(passage);
        if(!scrolling){
            passageView.loadPics();
        }
        // The listeners keep the position from bind time. openArticle and showDeleteDialog check
        // it against the current size again, because the list can shrink after a delete.
        passageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openArticle(position);
            }
        });
        passageView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                showDeleteDialog(position);
                return true;
            }
        });
    }

    private void openArticle(int position){
        if(position < articles.size()){
            PostSummary postSummary = articles.get(position);
            ActivityArticleDetail.start(getActivity(),postSummary.id, ReferConstants.REFER_USER_CENTER,"");
        }
    }

    /**
     * Matches on id alone, with a linear scan over all loaded articles.
     */
    private boolean containsArticle(PostSummary postSummary){
        for(PostSummary article : articles){
            if(article.id == postSummary.id){
                return true;
            }
        }

        return false;
    }

    @Override
    protected void setItemOffsets(Rect outRect, int position) {
        // Every item gets a top gap of decorationHeight. isListAtTop in the base class compares
        // the first child's top to this same value.
        outRect.set(0,decorationHeight,0,0);
    }

    @Override
    protected FragmentBaseRecycler.Result requestData(boolean isRefresh) {
        FragmentBaseRecycler.Result result = new FragmentBaseRecycler.Result();
        // For example, with 40 articles loaded, the next page request uses offset 40 and limit 20.
        int offset = isRefresh?0:getDataCount();
        articleList = new ApiClient().getUserArticles(userId,offset,20);
        // A null page means failure and gives code -1. Otherwise hasMore follows the page's
        // hasNext.
        if(articleList != null){
            result.code = 0;
            result.hasMore = articleList.hasNext;
        }else{
            result.code = -1;
        }
        return result;
    }

    @Override
    protected void onDataLoaded(FragmentBaseRecycler.Result result, boolean isRefresh) {
        if(result != null && result.code == 0){
            // A refresh clears the list before merging, so only the new first page remains.
            if(isRefresh){
                articles.clear();
            }
            for (PostSummary article : articleList.items){
                if(!containsArticle(article)){
                    articles.add(article);
                }
            }
        }
        // This runs after the merge, whether or not the load succeeded.
        super.onDataLoaded(result, isRefresh);
    }

    private void showDeleteDialog(final int position){
        // Only the owner of the user center may delete articles
        if(userId != UserSession.getInstance().getUserInfo().getUserId()) return;
        // The position may be stale, so it is checked before an article is read.
        if(position < articles.size()){
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            String[] items = new String[] {getString(R.string.article_delete)};
            builder.setItems(items, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            new DeleteArticleTask(position).execute();
                        }
            });

            builder.setCancelable(true);
            AlertDialog confirmDlg = builder.create();
            confirmDlg.setCancelable(true);
            confirmDlg.setCanceledOnTouchOutside(true);
            confirmDlg.show();
        }
    }

    /**
     * The article object is taken when the task is built, so a successful result removes that
     * object even if positions have shifted in the meantime.
     */
    private class DeleteArticleTask extends BaseAsyncTask<Void,Void,BaseResponse>{
        private int position;
        private PostSummary article;
        public DeleteArticleTask(int position){
            this.position = position;
            article = articles.get(this.position);
        }
        @Override
        protected BaseResponse doInBackground(Void... params) {
            int articleId = article.id;
            return new ApiClient().deleteArticle(UserSession.getInstance().getUserInfo().getToken(),articleId);
        }

        @Override
        protected void onPostExecute(BaseResponse result) {
            if(result != null && result.code == 0){
                articles.remove(article);
                refreshAdapter();
                Toast.makeText(getActivity(),getString(R.string.article_delete_success),Toast.LENGTH_SHORT).show();
                // Tells EventBus subscribers that the user's articles changed.
                EventBus.getDefault().post(new Target(Target.TargetType.Article));
            }else{
                Toast.makeText(getActivity(),getString(R.string.article_delete_fail),Toast.LENGTH_SHORT).show();
            }

            // Runs after both the success and the failure toast, so an error code in result is
            // always passed on.
            LoginExpiredHandler.handleErrorResult(getContext(), result);
        }
    }
}

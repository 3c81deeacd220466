/*
 * Renders ThreadRecord entries as favorite rows with a cover, a name, a read-progress bar and a
 * read/update caption. onCreateViewHolder builds a FavoriteHolder that carries the listener given
 * to the delegate's constructor. onBindViewHolder does a full bind when no payloads arrive, and
 * otherwise only re-applies padding for ChangePayload. bind stores the ThreadRecord as the
 * layout's tag, and the click and long-click handlers read it back from there to open the manga or
 * show the item menu.
 */
package cn.elvetro.manga.md.adapter.favorite;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.OnLongClick;

import cn.elvetro.manga.logic.MangaLauncher;
import cn.elvetro.manga.logic.ReferConstants;
import cn.elvetro.manga.md.model.items.ThreadRecord;
import cn.elvetro.manga.ui.UnitFormatter;
import cn.elvetro.manga.util.DisplayUtil;
import cn.elvetro.wbk.ui.R;

import com.facebook.drawee.view.SimpleDraweeView;
import com.hannesdorfmann.adapterdelegates3.AbsListItemAdapterDelegate;

import java.util.List;
import java.util.Locale;

public class FavoriteAdapterDelegate extends AbsListItemAdapterDelegate<ThreadRecord,Object,FavoriteAdapterDelegate.FavoriteHolder> {

    static class FavoriteHolder extends RecyclerView.ViewHolder{

        private Context context;
        private FavoriteActions.FavoriteActionListener listener;
        /**
         * Pixel values for 6 dp and 12 dp, computed once per holder from its context.
         */
        private int smallPad,largePad;

        @BindView(R.id.layout)
        View layout;

        @BindView(R.id.cover)
        SimpleDraweeView coverSdv;

        @BindView(R.id.new_flag)
        View newFlagView;

        @BindView(R.id.parogress_layout)
        View progressLayout;

        @BindView(R.id.progress)
        ProgressBar progressBar;

        @BindView(R.id.name)
        TextView nameTv;

        @BindView(R.id.progress_text)
        TextView progressTextTv;

        public FavoriteHolder(View itemView,FavoriteActions.FavoriteActionListener listener) {
            super(itemView);
            context = itemView.getContext();
            this.listener = listener;
            ButterKnife.bind(this,itemView);
            smallPad = DisplayUtil.dipToPx(6f,context);
            largePad = DisplayUtil.dipToPx(12f,context);
        }

        /**
         * Picks horizontal padding from item.order modulo 3, so each pattern totals 12 dp. For
         * example, order 4 gives remainder 1 and 6 dp on both sides, and order 6 gives 12 dp on
         * the left only. A negative order gives a negative remainder, matches no case, and leaves
         * the recycled view's padding unchanged.
         */
        private void applyPadding(ThreadRecord item){
            switch (item.order%3){
                case 0:
                    layout.setPadding(largePad,0,0,0);
                    break;
                case 1:
                    layout.setPadding(smallPad,0,smallPad,0);
                    break;
                case 2:
                    layout.setPadding(0,0,largePad,0);
                    break;
            }
        }

        public void bind(ThreadRecord item){
            // onClickLayout and onLongClickLayout cast this tag back to ThreadRecord, so they act
            // on the item last bound here.
            layout.setTag(item);
            layout.setBackgroundResource(item.visible?R.color.bg_base:0);

            applyPadding(item);

            coverSdv.setImageURI(item.timeText);
            newFlagView.setVisibility(item.locked?View.VISIBLE:View.GONE);

            int readCountValue = item.getReplyCount();
            UnitFormatter.highWord(readCountValue);
            int maxCount = UnitFormatter.lowWord(readCountValue);

            int maxCountMaxAvail = item.getStatusValue();
            UnitFormatter.highWord(maxCountMaxAvail);
            int maxCountMax = UnitFormatter.lowWord(maxCountMaxAvail);

            // The bar appears only when both packed values pass isVolumeOrChapter. maxCount and
            // maxCountMax are the low words of those values.
            boolean show = UnitFormatter.isVolumeOrChapter(readCountValue)&&UnitFormatter.isVolumeOrChapter(maxCountMaxAvail);
            if(show){
                progressLayout.setVisibility(View.VISIBLE);
                // Reaching or passing the latest count, for example 10 of 10, switches to the
                // completed drawable.
                if(maxCount>=maxCountMax){
                    progressBar.setProgressDrawable(context.getResources().getDrawable(R.drawable.progress_favorite_read_completed));
                }else{
                    progressBar.setProgressDrawable(context.getResources().getDrawable(R.drawable.progress_favorite_read));
                }
                // Adding one to both avoids a zero max. For example, 0 read of 10 shows 1 of 11,
                // and 0 of 0 shows 1 of 1 as a full bar, while 3 of 10 is set as is.
                if(maxCount == 0 || maxCountMax == 0){
                    progressBar.setMax(maxCountMax+1);
                    progressBar.setProgress(maxCount+1);
                }else{
                    progressBar.setMax(maxCountMax);
                    progressBar.setProgress(maxCount);
                }
            }else{
                progressLayout.setVisibility(View.GONE);
            }
            nameTv.setText(item.title);

            // The caption reads "read/update". A zero replyCount shows the not-read string, and an
            // empty summary falls back to a short unit format of status.
            String readChapterName = item.replyCount==0?context.getString(R.string.historyNotRead):UnitFormatter.formatUnitShortIfEmpty(context,item.author,item.replyCount);
            String updateChapterName = TextUtils.isEmpty(item.summary)?UnitFormatter.formatUnitShort(context,item.status):item.summary;
            progressTextTv.setText(String.format(Locale.getDefault(),"%s/%s",readChapterName,updateChapterName));
        }

        /**
         * Each ChangePayload re-applies padding and other payload objects are ignored, so the rest
         * of the row keeps what the last full bind set.
         */
        public void bindPayload(ThreadRecord item,List<Object> payloadList){
            for(Object payloadObj:payloadList){
                if(payloadObj instanceof ChangePayload){
                    applyPadding(item);
                }
            }
        }


        @OnClick(R.id.layout)
        void onClickLayout(View view){
            ThreadRecord item = (ThreadRecord) view.getTag();
            MangaLauncher.openManga(view.getContext(),item.forumId,item.threadId, ReferConstants.FAVORITE,"");
        }

        @OnLongClick(R.id.layout)
        boolean onLongClickLayout(View view){
            ThreadRecord item = (ThreadRecord) view.getTag();
            FavoriteActions favoriteActions = new FavoriteActions(view.getContext());
            favoriteActions.setListener(listener);
            favoriteActions.showItemMenu(item.threadId,item.title,item.forumId);
            return true;
        }


    }

    private FavoriteActions.FavoriteActionListener listener;

    public FavoriteAdapterDelegate(FavoriteActions.FavoriteActionListener listener){
        this.listener = listener;
    }

    @Override
    protected boolean isForViewType(Object item, List<Object> items, int position) {
        return item instanceof ThreadRecord;
    }

    @Override
    protected FavoriteHolder onCreateViewHolder(ViewGroup viewGroup) {
        View itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_favorite_manga,viewGroup,false);
        return new FavoriteHolder(itemView,listener);
    }

    @Override
    protected void onBindViewHolder(ThreadRecord item, FavoriteHolder holder, List<Object> payloadList) {
        if(payloadList.isEmpty()){
            holder.bind(item);
        }else{
            holder.bindPayload(item,payloadList);
        }
    }


}

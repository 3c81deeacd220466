/*
 * Renders SimpleRecord history entries as rows with a cover and a title. The delegate claims
 * SimpleRecord items, inflates item_favorite_history and builds a HistoryHolder. bind stores the
 * record as the layout's tag, and onClickLayout reads it back to open the manga with the history
 * referrer.
 */
package cn.elvetro.manga.md.adapter.favorite;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import cn.elvetro.manga.logic.MangaLauncher;
import cn.elvetro.manga.logic.ReferConstants;
import cn.elvetro.manga.md.model.items.SimpleRecord;
import cn.elvetro.manga.util.DisplayUtil;
import cn.elvetro.wbk.ui.R;

import com.facebook.drawee.view.SimpleDraweeView;
import com.hannesdorfmann.adapterdelegates3.AbsListItemAdapterDelegate;

import java.util.List;

public class HistoryAdapterDelegate extends AbsListItemAdapterDelegate<SimpleRecord,Object,HistoryAdapterDelegate.HistoryHolder> {

    static class HistoryHolder extends RecyclerView.ViewHolder{
        private Context context;
        /**
         * Pixel values for 3, 9 and 15 dp, computed once per holder.
         */
        private int padTiny,padMedium,padLarge;

        @BindView(R.id.layout)
        View layout;

        @BindView(R.id.cover)
        SimpleDraweeView coverSdv;

        @BindView(R.id.name)
        TextView nameTv;

        public HistoryHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this,itemView);
            context = itemView.getContext();
            padTiny = DisplayUtil.dipToPx(3,context);
            padMedium = DisplayUtil.dipToPx(9,context);
            padLarge = DisplayUtil.dipToPx(15,context);
        }

        public void bind(SimpleRecord item){
            layout.setTag(item);
            layout.setBackgroundResource(item.selected?R.color.bg_base:0);

            // Padding cycles with item.order modulo 3 and totals 18 dp in each case: 15+3 for
            // remainder 0, 9+9 for 1, and 3+15 for 2. For example, order 5 gets 3 dp on the left
            // and 15 dp on the right.
            switch (item.order%3){
                case 0:
                    layout.setPadding(padLarge,0,padTiny,0);
                    break;
                case 1:
                    layout.setPadding(padMedium,0,padMedium,0);
                    break;
                case 2:
                    layout.setPadding(padTiny,0,padLarge,0);
                    break;
            }

            // item.date is passed to the cover view as its image URI.
            coverSdv.setImageURI(item.date);
            nameTv.setText(item.title);
        }

        @OnClick(R.id.layout)
        void onClickLayout(View view){
            // The tag set in bind is the only source of the record here.
            SimpleRecord item = (SimpleRecord) view.getTag();
            MangaLauncher.openManga(view.getContext(),item.forumId, item.threadId,ReferConstants.HISTORY,"");
        }
    }

    @Override
    protected boolean isForViewType(Object item, List<Object> items, int position) {
        return item instanceof SimpleRecord;
    }

    @Override
    protected HistoryHolder onCreateViewHolder(ViewGroup viewGroup) {
        View itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_favorite_history,viewGroup,false);
        return new HistoryHolder(itemView);
    }

    @Override
    protected void onBindViewHolder(SimpleRecord item, HistoryHolder holder, List<Object> payloadList) {
        // Payloads are ignored here, so every update rebinds the whole row.
        holder.bind(item);
    }
}

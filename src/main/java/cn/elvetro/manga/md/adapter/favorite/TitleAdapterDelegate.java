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

import cn.elvetro.manga.logic.LinkLauncher;
import cn.elvetro.manga.md.model.items.TitleItem;
import cn.elvetro.wbk.ui.R;

import com.hannesdorfmann.adapterdelegates3.AbsListItemAdapterDelegate;

import java.util.List;

/**
 * Renders TitleItem section headers in the favorites list. It always does a full bind whatever
 * payloads arrive.
 */
public class TitleAdapterDelegate extends AbsListItemAdapterDelegate<TitleItem,Object,TitleAdapterDelegate.TitleHolder> {

    static class TitleHolder extends RecyclerView.ViewHolder{

        @BindView(R.id.space_layout)
        View spaceLayout;

        @BindView(R.id.title_layout)
        View titleLayout;

        @BindView(R.id.empty_layout)
        View emptyLayout;

        @BindView(R.id.name)
        TextView nameTv;

        @BindView(R.id.more)
        TextView moreTv;

        private Context context;

        public TitleHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this,itemView);
            context = itemView.getContext();
        }

        public void bind(TitleItem item){
            // When expanded without showMore, the empty placeholder replaces the title row.
            if(item.expanded && !item.showMore){
                titleLayout.setVisibility(View.GONE);
                emptyLayout.setVisibility(View.VISIBLE);
            }else{
                titleLayout.setVisibility(View.VISIBLE);
                emptyLayout.setVisibility(View.GONE);

                titleLayout.setBackgroundResource(item.hidden?R.color.bg_base:0);
                nameTv.setText(item.titleRes);
                // The more link is shown only with showMore. Its tag is set only in this branch,
                // and onClickMore relies on that tag.
                if(item.showMore){
                    moreTv.setVisibility(View.VISIBLE);
                    moreTv.setText(item.moreTextRes);
                    // selectable picks both the text color and the arrow drawable, so the text and
                    // icon stay matched.
                    moreTv.setTextColor(context.getResources().getColor(item.selectable?R.color.text_emphasized:R.color.text_light_3));
                    moreTv.setTag(item);
                    int drawable = item.selectable?R.drawable.ic_arrow_more_light:R.drawable.ic_arrow_more;
                    moreTv.setCompoundDrawablesWithIntrinsicBounds( 0, 0, drawable, 0);
                }else{
                    moreTv.setVisibility(View.GONE);
                }
            }
            // The spacer follows expanded alone, whichever branch above ran.
            spaceLayout.setVisibility(item.expanded?View.VISIBLE:View.GONE);
        }

        @OnClick(R.id.more)
        void onClickMore(View view){
            TitleItem item = (TitleItem) view.getTag();
            // Opens the item's link from its linkType and linkParam. The remaining arguments are
            // passed as zero or empty.
            LinkLauncher.launchWithBundle(view.getContext(),item.linkType,item.linkParam,0,"","",0);
        }
    }

    @Override
    protected boolean isForViewType(Object item, List<Object> items, int position) {
        return item instanceof TitleItem;
    }

    @Override
    protected TitleHolder onCreateViewHolder(ViewGroup viewGroup) {
        View itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_favorite_title,viewGroup,false);
        return new TitleHolder(itemView);
    }

    @Override
    protected void onBindViewHolder(TitleItem item, TitleHolder holder, List<Object> payloadList) {
        holder.bind(item);
    }
}

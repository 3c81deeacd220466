/*
 * Displays EmptyItem entries of a mixed Object list as a fixed layout: isForViewType claims them
 * by type, onCreateViewHolder inflates item_favorite_empty, and binding sets nothing because the
 * row carries no per-item data.
 */
package cn.elvetro.manga.md.adapter.favorite;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.elvetro.manga.md.model.items.EmptyItem;
import cn.elvetro.wbk.ui.R;

import com.hannesdorfmann.adapterdelegates3.AbsListItemAdapterDelegate;

import java.util.List;

public class EmptyAdapterDelegate extends AbsListItemAdapterDelegate<EmptyItem,Object,EmptyAdapterDelegate.EmptyHolder> {

    /**
     * Holds only the inflated view and has no fields, because nothing is bound into it.
     */
    static class EmptyHolder extends RecyclerView.ViewHolder{

        public EmptyHolder(View itemView) {
            super(itemView);
        }

    }

    @Override
    protected boolean isForViewType(Object item, List<Object> items, int position) {
        return item instanceof EmptyItem;
    }

    @Override
    protected EmptyHolder onCreateViewHolder(ViewGroup viewGroup) {
        View itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_favorite_empty,viewGroup,false);
        return new EmptyHolder(itemView);
    }

    /**
     * Left empty because every EmptyItem looks the same, so payloads are ignored as well.
     */
    @Override
    protected void onBindViewHolder(EmptyItem item, EmptyHolder holder, List<Object> payloadList) {
    }

}

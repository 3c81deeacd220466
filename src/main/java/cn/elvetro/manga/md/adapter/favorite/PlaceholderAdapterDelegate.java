/*
 * Supplies the view for PlaceholderItem rows: isForViewType claims them, onCreateViewHolder
 * inflates the placeholder layout, and binding only sets the background from the item's pinned
 * flag.
 */
package cn.elvetro.manga.md.adapter.favorite;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.hannesdorfmann.adapterdelegates3.AbsListItemAdapterDelegate;

import cn.elvetro.manga.md.model.items.PlaceholderItem;
import cn.elvetro.wbk.ui.R;

import java.util.List;

/**
 * Renders the PlaceholderItem fillers that pad the recent-read row to three columns.
 */
public class PlaceholderAdapterDelegate extends AbsListItemAdapterDelegate<PlaceholderItem, Object, PlaceholderAdapterDelegate.PlaceholderViewHolder> {

    static class PlaceholderViewHolder extends RecyclerView.ViewHolder {

        public PlaceholderViewHolder(View itemView) {
            super(itemView);
        }

        public void bind(PlaceholderItem item) {
            // Pinned fillers, which FavoriteAdapter always creates, get the base background color;
            // otherwise resource 0 clears the background so a recycled view does not keep it.
            if (item.pinned) {
                itemView.setBackgroundResource(R.color.bg_base);
            } else {
                itemView.setBackgroundResource(0);
            }
        }
    }

    protected PlaceholderViewHolder createViewHolder(ViewGroup parent) {
        // Inflated with attachToRoot false because RecyclerView attaches the view itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_favorite_placeholder, parent, false);
        PlaceholderViewHolder viewHolder = new PlaceholderViewHolder(view);

        return viewHolder;
    }

    @Override
    protected void onBindViewHolder(PlaceholderItem item, PlaceholderViewHolder viewHolder, List<Object> payloads) {
        viewHolder.bind(item);
    }

    @Override
    protected boolean isForViewType(Object item, List<Object> items, int position) {
        return item instanceof PlaceholderItem;
    }

    @Override
    protected PlaceholderAdapterDelegate.PlaceholderViewHolder onCreateViewHolder(ViewGroup parent) {
        return createViewHolder(parent);
    }
}

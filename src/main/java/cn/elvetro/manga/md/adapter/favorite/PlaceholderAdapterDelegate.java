package cn.elvetro.manga.md.adapter.favorite;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.hannesdorfmann.adapterdelegates3.b_2;

import cn.elvetro.manga.md.model.items.FlagRecord;
import cn.elvetro.wbk.ui.R;

import java.util.List;

/**
 * Renders the FlagRecord fillers that pad the recent-read row to three columns.
 */
public class PlaceholderAdapterDelegate extends b_2<FlagRecord, Object, PlaceholderAdapterDelegate.PlaceholderViewHolder> {

    static class PlaceholderViewHolder extends RecyclerView.u {

        public PlaceholderViewHolder(View itemView) {
            super(itemView);
        }

        public void bind(FlagRecord item) {
            // Pinned fillers take the base background color. Resource 0 clears the background
            // instead.
            if (item.pinned) {
                a.setBackgroundResource(R.color.bg_base);
            } else {
                a.setBackgroundResource(0);
            }
        }
    }

    protected PlaceholderViewHolder createViewHolder(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_favorite_placeholder, parent, false);
        PlaceholderViewHolder viewHolder = new PlaceholderViewHolder(view);

        return viewHolder;
    }

    @Override
    protected void a(FlagRecord item, PlaceholderViewHolder viewHolder, List<Object> payloads) {
        viewHolder.bind(item);
    }

    @Override
    protected boolean a(Object item, List<Object> items, int position) {
        return item instanceof FlagRecord;
    }

    @Override
    protected PlaceholderAdapterDelegate.PlaceholderViewHolder b(ViewGroup parent) {
        return createViewHolder(parent);
    }
}

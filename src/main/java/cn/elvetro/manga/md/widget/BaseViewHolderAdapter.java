/*
 * Gives subclasses a plain ViewHolder wrapping any item view, for rows that need no holder fields.
 */
package cn.elvetro.manga.md.widget;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public abstract class BaseViewHolderAdapter extends RecyclerView.Adapter {
    protected RecyclerView.ViewHolder createViewHolder(View itemView) {
        return new RecyclerView.ViewHolder(itemView) {};
    }
}

/*
 * Holds the row shown at the end of a list while more items load. create inflates
 * item_user_detail_load_more without attaching it, since the RecyclerView adds the view itself.
 */
package cn.elvetro.manga.md.widget;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.elvetro.wbk.ui.R;

public class LoadMoreViewHolder extends RecyclerView.ViewHolder {
    public LoadMoreViewHolder(View view) {
        super(view);
    }

    public static LoadMoreViewHolder create(Context context, ViewGroup parent) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_user_detail_load_more,
                parent, false);
        return new LoadMoreViewHolder(view);
    }
}

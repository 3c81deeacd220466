/*
 * Shows a frameless dialog with a grid of menu items, each an icon and a label, and reports a
 * tapped item's id to a listener. The constructor builds the grid, its adapter and a centering
 * container, so addItems works before the dialog is shown; onCreate installs the container as the
 * content. Each time the dialog is created or shown, the window width and column count are
 * recomputed from the current item count. A tap dismisses the dialog first and then passes the
 * item's id to onPageChanged.
 */
package cn.elvetro.manga.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.elvetro.manga.logic.ReaderListeners;
import cn.elvetro.manga.logic.ReaderMenuItem;

import java.util.ArrayList;
import java.util.List;

public class GridDialog extends Dialog {
   /**
    * Display density, used to turn the per-column width into pixels.
    */
   private float density;
   private GridAdapter adapter;
   private GridView gridView;
   /**
    * Backing list for the adapter; addItems appends to it and nothing here removes entries.
    */
   private List<ReaderMenuItem> items;
   private LinearLayout container;
   private ReaderListeners.BaseListener itemListener;

   public GridDialog(Context context) {
      this(context, R.style.dialogNoFrame);
   }

   public GridDialog(Context context, int themeResId) {
      super(context, themeResId);
      this.initViews();
   }

   private void initViews() {
      this.density = this.getContext().getResources().getDisplayMetrics().density;
      this.items = new ArrayList();
      this.adapter = new GridAdapter();
      this.gridView = new GridView(this.getContext());
      this.setupGrid();
      this.gridView.setAdapter(this.adapter);
      this.setupContainer();
      this.container.addView(this.gridView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
   }

   private void setupGrid() {
      GridView grid = this.gridView;
      grid.setHorizontalSpacing(0);
      grid = this.gridView;
      grid.setVerticalSpacing(0);
      grid = this.gridView;
      grid.setCacheColorHint(-16777216);
      grid = this.gridView;
      grid.setFadingEdgeLength(0);
      grid = this.gridView;
      grid.setFocusable(false);
      grid = this.gridView;
      grid.setFocusableInTouchMode(false);
      grid = this.gridView;
      grid.setSelector(R.color.hd_transparent);
      grid = this.gridView;
      if(Build.VERSION.SDK_INT >= 9) {
         grid.setOverScrollMode(View.OVER_SCROLL_NEVER);
      }

      grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
         public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Dismiss only when visible, so a tap that arrives after the dialog has closed does
            // not dismiss it again.
            if(GridDialog.this.isShowing()) {
               GridDialog.this.dismiss();
            }

            if(GridDialog.this.itemListener != null) {
               // The click position indexes items directly, because the adapter serves that same
               // list in the same order.
               GridDialog.this.itemListener.onPageChanged(GridDialog.this.items.get(position).id);
            }

         }
      });
      this.gridView.setBackgroundResource(R.drawable.dialog_bg);
   }

   private void setupContainer() {
      this.container = new LinearLayout(this.getContext());
      this.container.setGravity(Gravity.CENTER);
   }

   private void updateLayout() {
      int columns = 1;
      // A single item gets one column; any other count, zero included, uses the
      // default_grid_dialog_num_columns resource.
      if(this.items.size() != columns) {
         columns = this.getContext().getResources().getInteger(R.integer.default_grid_dialog_num_columns);
      }

      WindowManager.LayoutParams attributes = this.getWindow().getAttributes();
      // Each column is 108 density-independent units wide; if the resource gives 3 columns at
      // density 2.0, the window is 648 pixels wide.
      int size = (int)((float)(columns * 108) * this.density);
      attributes.width = size;
      attributes.gravity = 17;
      // size is reused here to carry the column count into setNumColumns.
      size = columns;
      this.getWindow().setAttributes(attributes);
      this.gridView.setNumColumns(size);
   }

   public void setItemListener(ReaderListeners.BaseListener listener) {
      this.itemListener = listener;
   }

   public void addItems(List<ReaderMenuItem> list) {
      this.items.addAll(list);
      if(this.adapter != null) {
         // Refreshes the grid so that appended items show even while the dialog is open.
         this.adapter.notifyDataSetChanged();
      }

   }

   protected void onCreate(Bundle bundle) {
      super.onCreate(bundle);
      this.setContentView(this.container, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
      this.updateLayout();
   }

   public void show() {
      // Recomputed on every show, since items may have been added after onCreate.
      this.updateLayout();
      super.show();
   }

   class GridItemHolder {
      public ImageView logoView;
      public TextView nameView;
   }

   class GridAdapter extends BaseAdapter {
      public int getCount() {
         return GridDialog.this.items.size();
      }

      public Object getItem(int position) {
         return GridDialog.this.items.get(position);
      }

      public long getItemId(int position) {
         return (long)position;
      }

      /**
       * A recycled row keeps its holder in the view tag, so findViewById runs only when a row is
       * first inflated.
       */
      public View getView(int position, View convertView, ViewGroup parent) {
         GridItemHolder holder = null;
         if(convertView == null) {
            holder = new GridItemHolder();
            convertView = LayoutInflater.from(GridDialog.this.getContext()).inflate(R.layout.item_grid_dialog, parent, false);
            holder.logoView = (ImageView)convertView.findViewById(R.id.logo);
            holder.nameView = (TextView)convertView.findViewById(R.id.name);
            convertView.setTag(holder);
         } else {
            holder = (GridItemHolder)convertView.getTag();
         }

         ReaderMenuItem item = GridDialog.this.items.get(position);
         holder.logoView.setImageResource(item.icon);
         holder.nameView.setText(item.name);
         return convertView;
      }
   }
}

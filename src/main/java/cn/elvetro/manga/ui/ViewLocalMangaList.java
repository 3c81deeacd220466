/*
 * Shows a list of path strings whose rows can switch into a selection mode. The paths list is the
 * source for every row, and selectedPaths holds the chosen subset; MangaAdapter builds each row
 * from both and gives it a SelectClickListener. When editable is on, a row click toggles that path
 * in selectedPaths and reports the new count and whether every path is chosen; when it is off, the
 * click is passed to onItemTapped. selectAll and deselectAll also turn editable on, while the add,
 * select and remove methods only refresh the rows.
 */
package cn.elvetro.manga.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class ViewLocalMangaList extends ListView {

    // Selection mode toggle
    private boolean editable;
    // Selection listener callback
    private ViewLocalMangaList.SelectionListener listener;
    // All manga paths
    private List<String> paths;
    // Currently selected paths
    private LinkedHashSet<String> selectedPaths;
    // List adapter
    private ViewLocalMangaList.MangaAdapter adapter;

    public ViewLocalMangaList(Context context) {
        super(context);
        this.init();
    }

    public ViewLocalMangaList(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.init();
    }

    public ViewLocalMangaList(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.init();
    }

    /**
     * Each constructor calls this so both collections exist before the adapter is attached and
     * first asks for getCount.
     */
    private void init() {
        this.paths = new ArrayList<>();
        this.selectedPaths = new LinkedHashSet<>();
        this.adapter = new ViewLocalMangaList.MangaAdapter();
        this.setAdapter(this.adapter);
    }

    /**
     * Turns selection mode on and marks every path; the second callback argument is then always
     * true, e.g. paths [a, b] gives onSelectionChanged(2, true).
     */
    public void selectAll() {
        this.editable = true;
        this.selectedPaths.addAll(this.paths);
        this.adapter.notifyDataSetChanged();
        if (this.listener != null) {
            this.listener
                    .onSelectionChanged(
                            this.selectedPaths.size(),
                            this.selectedPaths.containsAll(this.paths));
        }
    }

    /**
     * paths is a list, so the same string can be added twice; it still counts once in
     * selectedPaths.
     */
    public void addPath(String entry) {
        this.paths.add(entry);
        this.adapter.notifyDataSetChanged();
    }

    public void addPaths(Set<String> entries) {
        this.paths.addAll(entries);
        this.adapter.notifyDataSetChanged();
    }

    /**
     * Also turns selection mode on; the callback gets 0, and true only when paths is empty,
     * because containsAll on an empty set holds just for an empty list.
     */
    public void deselectAll() {
        this.editable = true;
        this.selectedPaths.clear();
        this.adapter.notifyDataSetChanged();
        if (this.listener != null) {
            this.listener
                    .onSelectionChanged(
                            this.selectedPaths.size(),
                            this.selectedPaths.containsAll(this.paths));
        }
    }

    /**
     * Neither this nor deselectPath calls the listener; only row clicks, selectAll and deselectAll
     * report selection changes.
     */
    public void selectPath(String path) {
        this.selectedPaths.add(path);
        this.adapter.notifyDataSetChanged();
    }

    /**
     * removeAll drops every occurrence of each selected string, so a path added twice disappears
     * entirely; the listener is not told.
     */
    public void removeSelected() {
        this.paths.removeAll(this.selectedPaths);
        this.selectedPaths.clear();
        this.adapter.notifyDataSetChanged();
    }

    public void deselectPath(String path) {
        this.selectedPaths.remove(path);
        this.adapter.notifyDataSetChanged();
    }

    /**
     * Returns a fresh copy in list order, with duplicate paths collapsed into one.
     */
    public LinkedHashSet<String> getPaths() {
        return new LinkedHashSet<>(this.paths);
    }

    /**
     * Hands out the live set itself, so changes made by the caller alter the selection without a
     * row refresh or a callback.
     */
    public LinkedHashSet<String> getSelectedPaths() {
        return this.selectedPaths;
    }

    public void setEditable(boolean enable) {
        this.editable = enable;
        this.adapter.notifyDataSetChanged();
    }

    public void setListener(ViewLocalMangaList.SelectionListener l) {
        this.listener = l;
    }

    public interface SelectionListener {

        void onItemTapped(View view, String path);

        void onSelectionChanged(int itemsSelected, boolean isFullSelection);

    }

    /**
     * Holds the row index from bind time; getView attaches a new instance on every bind, so the
     * index follows the row's current place in paths.
     */
    private class SelectClickListener implements View.OnClickListener {

        private int position;

        public SelectClickListener(int i) {
            this.position = i;
        }

        @Override
        public void onClick(View view) {
            // Retrieve path for the clicked item
            Object[] pathArray = ViewLocalMangaList.this.paths.toArray();
            // Indexes a copy of paths by the stored position; the path string found here is the
            // key used for the selection checks below.
            String path = (String) pathArray[this.position];

            // In selection mode the click toggles the path and reports the new count; otherwise it
            // is forwarded as a plain tap.
            if (ViewLocalMangaList.this.editable) {
                // Add or remove the item from the selected paths list
                if (ViewLocalMangaList.this.selectedPaths.contains(path)) {
                    ViewLocalMangaList.this.deselectPath(path);
                    if (ViewLocalMangaList.this.listener != null) {
                        ViewLocalMangaList.this.listener.onSelectionChanged(
                                ViewLocalMangaList.this.selectedPaths.size(),
                                ViewLocalMangaList.this.selectedPaths.containsAll(ViewLocalMangaList.this.paths));
                    }
                } else {
                    ViewLocalMangaList.this.selectPath(path);
                    if (ViewLocalMangaList.this.listener != null) {
                        ViewLocalMangaList.this.listener.onSelectionChanged(
                                ViewLocalMangaList.this.selectedPaths.size(),
                                ViewLocalMangaList.this.selectedPaths.containsAll(ViewLocalMangaList.this.paths));
                    }
                }
            } else if (ViewLocalMangaList.this.listener != null) {
                ViewLocalMangaList.this.listener.onItemTapped(view, path);
            }
        }
    }

    private class MangaViewHolder {

        // Selection indicator icon - shows as checked (selected) or unchecked (unselected)
        public ImageView icon;

        // Manga name display - last component of the path
        public TextView nameView;

        // File path display
        public TextView pathView;
    }

    private class MangaAdapter extends BaseAdapter {

        public int getCount() {
            return (ViewLocalMangaList.this.paths != null ? ViewLocalMangaList.this.paths
                    .size() : 0);
        }

        public Object getItem(int position) {
            Object item = null;
            if (ViewLocalMangaList.this.paths != null && position >= 0
                    && position < ViewLocalMangaList.this.paths.size()) {
                // Same element as paths.get(position), reached through an array copy; out-of-range
                // positions yield null.
                item = ViewLocalMangaList.this.paths.toArray()[position];
            }
            return (item);
        }

        public long getItemId(int position) {
            long itemId = 0;
            if (ViewLocalMangaList.this.paths != null && position >= 0
                    && position < ViewLocalMangaList.this.paths.size()) {
                itemId = position;
            }
            return (itemId);
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            View baseView;
            ViewLocalMangaList.MangaViewHolder holder;

            // A position outside paths returns a null row instead of a view.
            if (ViewLocalMangaList.this.paths != null && position >= 0
                    && position < ViewLocalMangaList.this.paths.size()) {
                baseView = convertView;
                if (convertView == null) {
                    holder = new ViewLocalMangaList.MangaViewHolder();
                    baseView = LayoutInflater.from(ViewLocalMangaList.this.getContext())
                            .inflate(R.layout.item_local_manga_files, null);
                    // The layout's selection image, not a file icon, backs the holder's icon here.
                    holder.icon = (ImageView) baseView
                            .findViewById(R.id.iv_select);
                    holder.nameView = (TextView) baseView
                            .findViewById(R.id.tv_manga_name);
                    holder.pathView = (TextView) baseView
                            .findViewById(R.id.tv_manga_path);

                    baseView.setTag(holder);
                } else {
                    holder = (ViewLocalMangaList.MangaViewHolder) baseView.getTag();
                }

                // Add selection handler
                baseView.setOnClickListener(new ViewLocalMangaList.SelectClickListener(position));
                String entry = ViewLocalMangaList.this.paths.get(position);
                // Name shown for the path
                String showName;
                // Display name: "/" becomes "<root>"; otherwise one trailing separator is cut,
                // e.g. "/sdcard/manga/One/" becomes "/sdcard/manga/One", and the text after the
                // last separator, "One", is shown.
                if (File.separator.equals(entry)) {
                    showName = "<root>";
                } else {
                    if (entry.endsWith(File.separator)) {
                        entry = entry.substring(0, entry.length() - 1);
                    }

                    // Extract filename (last component of path)
                    int lastSlash = entry.lastIndexOf(File.separator);
                    if (lastSlash < 0) {
                        showName = entry;
                    } else {
                        showName = entry.substring(lastSlash + 1, entry.length());
                    }
                }

                // Update manga UI
                holder.nameView.setText(showName);
                // Shows the path with the trailing separator already trimmed.
                holder.pathView.setText(entry);

                // Display selection handle
                if (ViewLocalMangaList.this.editable) {
                    holder.icon.setVisibility(View.VISIBLE);
                    // Tests the untrimmed string from paths, since selectedPaths holds paths
                    // exactly as they were added, not the trimmed entry.
                    if (ViewLocalMangaList.this.selectedPaths.contains(ViewLocalMangaList.this.paths.get(position))) {
                        holder.icon
                                .setImageResource(R.drawable.ic_item_selected);
                    } else {
                        holder.icon
                                .setImageResource(R.drawable.ic_item_unselected);
                    }
                } else {
                    holder.icon.setVisibility(View.GONE);
                }
            } else {
                baseView = null;
            }

            return (baseView);
        } // End method getView

    } // End class MangaAdapter

}

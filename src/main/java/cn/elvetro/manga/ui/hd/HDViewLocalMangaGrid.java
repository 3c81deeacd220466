/*
 * Shows the manga folders saved in SettingsPrefs as a grid of folder covers with names and child
 * counts. requestData returns the saved path set, and parseResult turns each path into a MangaFile
 * in dirs and notifies the adapter. A tap opens HDActivitySelectRead for that folder. A long press
 * shows a dialog to open the folder or remove it; removal drops the saved path, clears its
 * thumbnail folder on a background thread and refreshes through loadCallback. reset builds the
 * list and adapter, attaches both listeners, then runs onAttached, which seeds the app folder on
 * the very first open.
 */
package cn.elvetro.manga.ui.hd;

import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.elvetro.manga.util.FileUtils;
import cn.elvetro.manga.logic.AppPaths;
import cn.elvetro.manga.logic.MangaFile;
import cn.elvetro.manga.logic.PageInfo;
import cn.elvetro.manga.logic.SettingsPrefs;
import cn.elvetro.manga.ui.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Grid of the manga directories stored in SettingsPrefs. Tapping opens the reader, and a long press
 * offers open or delete.
 */
public class HDViewLocalMangaGrid extends HDViewAsyncBaseGrid {
    class ViewHolder {
        public ImageView icon;
        public TextView name;
        public TextView count;
    }

    class DirAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return dirs.size();
        }

        @Override
        public Object getItem(int position) {
            return dirs.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Every row uses the same cover drawable, and the count line formats item.childCount into
         * the hd_local_manga_num string.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.hd_item_local_manga_dir, parent, false);
                holder.icon = (ImageView) convertView.findViewById(R.id.logo);
                holder.name = (TextView) convertView.findViewById(R.id.name);
                holder.count = (TextView) convertView.findViewById(R.id.num);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            MangaFile item = dirs.get(position);

            holder.icon.setImageResource(R.drawable.hd_folder_cover);

            holder.name.setText(item.name);
            holder.count.setText(getContext().getString(R.string.hd_local_manga_num, item.childCount));

            return convertView;
        }
    }

    class ItemClickListener implements OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            // Positions outside dirs are ignored, as is a click after release has nulled dirs.
            if (dirs != null && position >= 0 && position < dirs.size()) {
                openReader(dirs.get(position));
            }
        }
    }

    class ItemLongClickListener implements OnItemLongClickListener {
        @Override
        public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
            if (dirs != null && position >= 0 && position < dirs.size()) {
                showItemMenu(dirs.get(position));
            }
            // Returning true consumes the long press, so the click listener does not also open the
            // reader.
            return true;
        }
    }

    private List<MangaFile> dirs;
    /**
     * Passed to every refresh; stays null until setLoadCallback is called.
     */
    private AsyncGridListener loadCallback;
    private DirAdapter adapter;
    private ItemClickListener itemClickListener = new ItemClickListener();
    private ItemLongClickListener itemLongClickListener = new ItemLongClickListener();

    private AlertDialog menuDialog;

    public HDViewLocalMangaGrid(Context context) {
        super(context);
    }

    public HDViewLocalMangaGrid(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HDViewLocalMangaGrid(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Counts grid opens in SettingsPrefs. On the first one (stored count 0), the app's own folder,
     * with its trailing slash removed, is added to the saved list. Example: a stored 0 seeds the
     * folder and stores 1; the next reset reads 1, skips seeding and stores 2.
     */
    private void onAttached() {
        int times = SettingsPrefs.getInstance().getOpenLocalMangaDirTimes(getContext());
        if (times == 0) {
            String diror = AppPaths.getMyDir();
            diror = FileUtils.trimTrailingSlash(diror);

            SettingsPrefs.getInstance().addLocalMangaDir(diror);
        }

        SettingsPrefs.getInstance().setOpenLocalMangaDirTimes(getContext(), ++times);
    }

    private void showItemMenu(final MangaFile br) {
        // The order of menus fixes the which values below: 0 opens and 1 deletes.
        String[] menus = new String[] {
            getContext().getString(R.string.hd_local_manga_directory_open),
            getContext().getString(R.string.hd_local_manga_directory_delete),
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(br.name);
        builder.setItems(menus, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0: //打开
                        openReader(br);
                        break;
                    case 1: //删除
                        confirmDelete(br);
                        break;
                    default:
                        break;
                }
            }
        });

        // Closes on back and on a touch outside; the dialog is kept in menuDialog.
        menuDialog = builder.create();
        menuDialog.setCancelable(true);
        menuDialog.setCanceledOnTouchOutside(true);
        menuDialog.show();
    }

    /**
     * The reader gets the folder path under the key_path extra.
     */
    private void openReader(MangaFile br) {
        Intent intent = new Intent(getContext(), HDActivitySelectRead.class);
        intent.putExtra("key_path", br.path);
        getContext().startActivity(intent);
    }

    private void confirmDelete(MangaFile br) {
        // Thumbnails are deleted and the grid reloaded only if SettingsPrefs reports that the path
        // was removed.
        if (SettingsPrefs.getInstance().removeLocalMangaDir(br.path)) {
            deleteFile(br);

            refresh(loadCallback);
        }
    }

    /**
     * Deletes only the thumbnail folder under AppPaths.getThumbDir named after the manga folder's
     * last path component, not the manga folder itself. It runs on a new thread so the disk work
     * stays off the caller's thread. It does nothing if the manga folder no longer exists.
     */
    private void deleteFile(final MangaFile br) {
        new Thread() {
            public void run() {
                File f = new File(br.path);
                if (f == null || !f.exists()) return;

                FileUtils.deleteTreeQuietly(AppPaths.getThumbDir() + "/" + f.getName());
            }
        }.start();
    }

    @Override
    protected PageInfo parseResult(Object result) {
        // dirs is cleared and refilled in place; result is the set returned by requestData, giving
        // one MangaFile per saved path.
        dirs.clear();

        Set<String> results = (Set<String>) result;
        for (String dir : results) {
            MangaFile dr = new MangaFile(dir);
            dirs.add(dr);
        }

        adapter.notifyDataSetChanged();

        PageInfo pageInfo = new PageInfo();
        pageInfo.selected = false;
        // The row count goes in rank; count 0 means the page loaded.
        pageInfo.rank = results.size();
        pageInfo.count = 0;
        pageInfo.title = "";

        return pageInfo;
    }

    @Override
    protected void loadMore() {
    }

    @Override
    protected Object requestData() {
        return SettingsPrefs.getInstance().getLocalMangaDirs();
    }

    /**
     * onAttached runs on every reset, so each reset raises the stored open counter.
     */
    @Override
    public void reset() {
        dirs = new ArrayList<MangaFile>();
        adapter = new DirAdapter();

        super.init(adapter);

        setOnGridItemClickListener(itemClickListener);
        setOnGridItemLongClickListener(itemLongClickListener);

        onAttached();
    }

    @Override
    public void release() {
        super.release();

        if (dirs != null) {
            dirs.clear();
            dirs = null;
        }

        adapter = null;
    }

    /**
     * Calls addLocalMangaDir with path, then reloads the grid through loadCallback.
     */
    public void removeEntry(String path) {
        SettingsPrefs.getInstance().addLocalMangaDir(path);
        refresh(loadCallback);
    }

    public void setLoadCallback(AsyncGridListener listener) {
        loadCallback = listener;
    }
}

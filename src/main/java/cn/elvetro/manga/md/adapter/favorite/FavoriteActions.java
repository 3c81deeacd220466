/*
 * Drives the long-press menu for one manga on the favorites screen and carries out the chosen
 * action: opening the manga, its comments, the download manager or bookmarks, or removing it. A
 * referId of 1 gives a three-entry menu and any other value a five-entry one. MenuClickListener
 * maps the clicked index back onto the same order that buildItemMenu used for the labels. Removal
 * goes through confirmDelete, which asks about downloaded content only when some exists, then
 * unfavorites, shows a tip while downloads are running, or deletes every file before unfavoriting.
 * The listener is told of a removal only after DownloadSync reports success.
 */
package cn.elvetro.manga.md.adapter.favorite;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import cn.elvetro.manga.cache.BookLibrary;
import cn.elvetro.manga.logic.AppPaths;
import cn.elvetro.manga.logic.DownloadInfoDao;
import cn.elvetro.manga.logic.DownloadSync;
import cn.elvetro.manga.logic.MangaLauncher;
import cn.elvetro.manga.logic.ReferConstants;
import cn.elvetro.manga.logic.StatEvents;
import cn.elvetro.manga.ui.ActivityBookmark;
import cn.elvetro.manga.ui.ActivityDownloadManager;
import cn.elvetro.manga.ui.ActivityMangaComment;
import cn.elvetro.manga.util.CacheCleanTask;
import cn.elvetro.wbk.ui.R;

import java.io.File;
import java.util.ArrayList;

/**
 * 我的收藏动作封装。
 */
public class FavoriteActions {
    /**
     * Receives the manga ID after a removal has been synced; FavoriteAdapter implements it by
     * queuing that row's removal.
     */
    public interface FavoriteActionListener {
        void removeFavorite(int mid);
    }

    private Context context;
    /**
     * Public as well as set through setListener, and may be null, in which case removals are still
     * synced but nobody is told.
     */
    public FavoriteActionListener listener;

    public FavoriteActions(Context context) {
        this.context = context;
    }

    /**
     * Keeps the manga's ID, title and referId so the chosen entry can act on them after the menu
     * dialog has closed.
     */
    private class MenuClickListener implements DialogInterface.OnClickListener {
        private int mid;
        private String title;
        private int referId;

        public MenuClickListener(int mid, String title, int referId) {
            this.mid = mid;
            this.title = title;
            this.referId = referId;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Dismissed first so the next screen or dialog opens with the menu already gone.
            dialog.dismiss();

            // These index tables must stay in step with the choices arrays in buildItemMenu: for
            // referId 1 delete is index 2, otherwise delete is index 4 and indices 2 and 3 open
            // the download manager and bookmarks.
            if (referId == 1) {
                switch (which) {
                    case 0:
                        logAction(referId, mid);
                        break;
                    case 1:
                        openComments(mid, title);
                        break;
                    case 2:
                        confirmDelete(mid);
                        break;
                    default:
                        break;
                }
            } else {
                switch (which) {
                    case 0:
                        logAction(referId, mid);
                        break;
                    case 1:
                        openComments(mid, title);
                        break;
                    case 2:
                        openDownloadManager(mid, title);
                        break;
                    case 3:
                        openBookmarks(mid, title);
                        break;
                    case 4:
                        confirmDelete(mid);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Passes referId through as the base argument and tags the launch with the favorite-menu refer
     * constant and an empty extra string.
     */
    private void logAction(int base, int mid) {
        MangaLauncher.openManga(context, base, mid, ReferConstants.FAVORITE_MENU, "");
    }

    private void openComments(int mid, String title) {
        Intent intent = new Intent(context, ActivityMangaComment.class);
        intent.putExtra("title", title);
        intent.putExtra("mid", mid);
        context.startActivity(intent);
    }

    /**
     * With no downloaded content the favorite is removed at once; otherwise a dialog with a check
     * box decides whether files are kept or deleted.
     */
    private void confirmDelete(final int mid) {
        boolean hasFiles = hasDownloadedFiles(mid);
        if (!hasFiles) {
            // 标记删除操作
            notifyFavoriteRemoved(mid);
        } else {
            // 显示确认窗口
            LayoutInflater inflater = LayoutInflater.from(context);
            View contentView = inflater.inflate(R.layout.checkdialog, null);
            TextView msg = (TextView) contentView.findViewById(R.id.msg);
            final CheckBox check = (CheckBox) contentView.findViewById(R.id.check);
            msg.setText(R.string.removeDownloadedTips);

            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            // Not cancelable, so back presses and outside taps cannot close it; only OK or Cancel
            // do, and Cancel leaves everything untouched.
            builder.setCancelable(false);
            builder.setView(contentView);
            builder.setPositiveButton(resolveString(R.string.btnOk), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Unchecked removes only the favorite. Checked deletes the files, unless a
                    // download for this manga is still in progress, in which case only a tip is
                    // shown and nothing is removed.
                    if (!check.isChecked()) {
                        // 标记删除操作
                        notifyFavoriteRemoved(mid);
                    } else if (hasDownloadingTasks(mid)) {
                        showRemoveDownloadingTip();
                    } else {
                        // 彻底删除漫画的所有内容
                        deleteFiles(mid);
                    }
                }
            });
            builder.setNegativeButton(resolveString(R.string.btnCancel), null);
            builder.show();
        }

        // Reported on every call once the branch above has run, which is before the user has
        // answered the dialog.
        StatEvents.reportFavorite(mid, 2, ReferConstants.FAVORITE_DELETE, "");
    }

    private void openDownloadManager(int mid, String title) {
        Intent intent = new Intent();
        intent.putExtra("downLoadMarMangaId", mid);
        intent.putExtra("downLoadMarMangaTitle", title);
        intent.setClass(context, ActivityDownloadManager.class);
        context.startActivity(intent);
    }

    private void notifyFavoriteRemoved(int mid) {
        // The listener runs only when removeItemAndSync returns true; a false result leaves the
        // list as it is.
        boolean synced = DownloadSync.removeItemAndSync(context, mid, true);
        if (!synced) return;

        if (listener != null) {
            listener.removeFavorite(mid);
        }
    }

    /**
     * Labels are built in the order MenuClickListener switches on, so adding or reordering an
     * entry needs both places changed.
     */
    private void buildItemMenu(final int mid, final String title, final int referId) {
        final String[] choices;
        if (referId == 1) {
            choices = new String[]{
                    resolveString(R.string.historyChapter),
                    resolveString(R.string.mangaComments),
                    resolveString(R.string.historyDelete)
            };
        } else {
            choices = new String[]{
                    resolveString(R.string.historyChapter),
                    resolveString(R.string.mangaComments),
                    resolveString(R.string.historyDlmag),
                    resolveString(R.string.topBtnBookmark),
                    resolveString(R.string.historyDelete)
            };
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setItems(choices, new MenuClickListener(mid, title, referId));
        // A null listener on the cancel button just closes the menu.
        builder.setNegativeButton(R.string.historyMenuCancel, null);
        builder.show();
    }

    private void openBookmarks(int mid, String title) {
        Intent intent = new Intent(context, ActivityBookmark.class);
        intent.putExtra("mid", mid);
        intent.putExtra("title", title);
        context.startActivity(intent);
    }

    /**
     * 是否有下载的文件
     *
     * @return 是否有下载匹配内容
     */
    private boolean hasDownloadedFiles(int mid) {
        boolean downloaded = false;
        // The DAO is checked first and any non-null result for this ID counts as downloaded. If
        // the DAO is not ready or finds nothing, the manga's download directory existing on disk
        // is enough.
        if (DownloadInfoDao.getInstance().ensureReady(context)) {
            DownloadInfoDao.DownloadInfo[] infos = DownloadInfoDao.getInstance().queryByMid(mid);
            downloaded = (infos != null);
            DownloadInfoDao.getInstance().flush();
        }

        if (!downloaded) {
            File dir = new File(AppPaths.getDownloadDirById(mid));
            if (dir.exists()) {
                downloaded = true;
            }
        }
        return downloaded;
    }

    /**
     * 是否有下载中的任务
     *
     * @return 是否有下载任务
     */
    private boolean hasDownloadingTasks(int mid) {
        boolean downloading = false;
        // When the DAO cannot be made ready this returns false, so a checked delete goes straight
        // on to deleteFiles.
        if (DownloadInfoDao.getInstance().ensureReady(context)) {
            // True when queryItem finds a record for this manga with either second argument, 1 or
            // 2.
            downloading = (DownloadInfoDao.getInstance().queryItem(mid, 1) != null
                    || DownloadInfoDao.getInstance().queryItem(mid, 2) != null);
            DownloadInfoDao.getInstance().flush();
        }

        return downloading;
    }

    /**
     * 显示有下载中的提示
     */
    private void showRemoveDownloadingTip() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(R.string.removeDownloadingTips);
        builder.setCancelable(false);
        builder.setPositiveButton(resolveString(R.string.btnOk), null);
        builder.show();
    }


    /**
     * 删除漫画中所有的章节
     *
     * @param mid 漫画ID
     */
    private void deleteFiles(int mid) {
        // Not cancelable, and starts at a max of 100 until the cleaner reports the real count.
        final ProgressDialog progress = new ProgressDialog(context);
        progress.setMessage(resolveString(R.string.DeletingFiles));
        progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progress.setIndeterminate(false);
        progress.setMax(100);
        progress.setProgress(0);
        progress.setCancelable(false);
        progress.show();
        progress.setCanceledOnTouchOutside(false);

        // 收集需要删除的目录
        ArrayList<DownloadInfoDao.DownloadInfo> bookList = BookLibrary.getInstance().listBySource(mid);
        String[] downloadPaths;
        // Paths are each library entry's relaPath followed by the download directory; two entries
        // give three slots, indices 0 and 1 from the list and index 2 the directory. With no
        // entries only the directory is cleaned.
        if (bookList == null || bookList.size() <= 0) {
            downloadPaths = new String[]{AppPaths.getDownloadDirById(mid)};
        } else {
            downloadPaths = new String[bookList.size() + 1];
            for (int i = 0; i < bookList.size(); i++) {
                downloadPaths[i] = bookList.get(i).relaPath;
            }
            downloadPaths[downloadPaths.length - 1] = AppPaths.getDownloadDirById(mid);
        }
        CacheCleanTask task = new CacheCleanTask(downloadPaths, new CacheCleanTask.CleanListener() {

            @Override
            public void onTotalCounted(int count) {
                // Replaces the starting max of 100 so later onProgress values line up with the
                // real number of items.
                progress.setMax(count);
            }


            @Override
            public void onProgress(int deleted) {
                progress.setProgress(deleted);
            }

            @Override
            public void onDeleting(String name, boolean is_dir) {
            }

            @Override
            public void onComplete(boolean canceled, ArrayList<String> errors) {
                if (DownloadInfoDao.getInstance().ensureReady(context)) {
                    DownloadInfoDao.getInstance().deleteByMid(mid);
                    DownloadInfoDao.getInstance().flush();
                }

                notifyFavoriteRemoved(mid);
                BookLibrary.getInstance().removeBySource(mid);
                progress.cancel();
            }
        });
        task.executeTask();
    }

    /**
     * 获取字符串资源
     *
     * @param resId 资源ID
     * @return 实际字符串
     */
    public String resolveString(int resId) {
        return context.getString(resId);
    }

    /**
     * 显示条目长按菜单
     *
     * @param mid      漫画ID
     * @param title    漫画标题
     * @param referId  来源
     */
    public void showItemMenu(final int mid, String title, int referId) {
        // Builds and shows the dialog right away, so context must be one that can host dialogs,
        // such as an Activity.
        buildItemMenu(mid, title, referId);
    }

    public void setListener(FavoriteActionListener listener) {
        this.listener = listener;
    }
}

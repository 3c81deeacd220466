/*
 * Imports chapter files from the given paths while a progress dialog is shown, then reports what
 * was found. onPreExecute shows a non-cancellable spinner; importInBackground runs
 * LocalChapterScanner.scan with an ImportListener, whose per-file callback counts files and
 * publishes the count to updateProgress and whose finish callback stores the grouped results.
 * showResult closes the dialog and, if any groups were found, shows a summary dialog; the
 * callback's onFinished runs either right away or when OK is pressed.
 */
package cn.elvetro.manga.logic;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

import cn.elvetro.manga.util.BaseAsyncTask;
import cn.elvetro.wbk.ui.R;

import java.util.ArrayList;
import java.util.HashMap;

public class ImportTask extends BaseAsyncTask {
    private LocalChapterScanner importer = null;
    private ArrayList<String> paths = null;
    private Context context = null;
    private int importedCount = 0;
    private ProgressDialog progressDialog;
    private Listener callback = null;

    /**
     * Set by ImportListener.onScanFinished; stays null if the scanner never calls it, which
     * showResult treats like an empty result.
     */
    HashMap<Integer, LocalChapterScanner.ChapterGroup> results;

    public ImportTask(Context context, ArrayList<String> paths, Listener callback) {
        this.paths = paths;
        this.context = context;
        this.callback = callback;
    }

    // 在异步线程执行导入操作
    protected Void importInBackground(Void... params) {
        if (this.paths == null || this.paths.size() == 0) {
            // -1 leaves the dialog message unchanged, since updateProgress only acts on positive
            // counts; the scan still runs afterwards.
            publishProgress(new Integer[]{-1});
        }

        importer = new LocalChapterScanner();
        importer.scan(this.context, this.paths, new ImportListener());
        return null;
    }

    // 在主线程显示导入结果
    protected void showResult(Void v) {
        // Calls the base method directly because onPostExecute on this class forwards back to
        // showResult.
        super.onPostExecute(v);
        if (progressDialog != null && progressDialog.isShowing()) progressDialog.cancel();

        // With nothing imported no summary is shown and onFinished fires at once.
        if (results == null || results.size() == 0) {
            if (callback != null) callback.onFinished();
            return;
        }

        // The message receives the number of groups and the number of scanned files, e.g. 2 groups
        // from 15 files.
        String msg = context.getString(R.string.imporFinish, results.size(), importedCount);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getString(R.string.imporFinishTitle));
        builder.setMessage(msg);
        builder.setPositiveButton(context.getString(R.string.btnOk),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.cancel();
                        if (callback != null) callback.onFinished();
                    }
                }
                );
        builder.show();
    }

    // 更新导入进度
    protected void updateProgress(Integer... status) {
        super.onProgressUpdate(status);
        // Relies on onPreExecute having already created progressDialog.
        if (status[0] > 0) {
            progressDialog.setMessage(context.getResources().getString(R.string.imporfound, status[0]));
        }
    }

    class ImportListener implements LocalChapterScanner.ScanListener {
        @Override
        public void onFileScanned(LocalChapterScanner.ChapterFile firstChapterFile) {
            // Counts every file the scanner reports; this count feeds both the progress message
            // and the final summary.
            importedCount++;

            // 更新进度
            publishProgress(new Integer[]{importedCount});
        }

        @Override
        public void onScanFinished(HashMap<Integer, LocalChapterScanner.ChapterGroup> results) {
            ImportTask.this.results = results;
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        progressDialog = new ProgressDialog(this.context);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setTitle(this.context.getResources().getString(R.string.imporTitle));
        progressDialog.setMessage(this.context.getResources().getString(R.string.imporTitle));
        // Not cancellable, so the dialog stays up until showResult cancels it.
        progressDialog.setCancelable(false);
        progressDialog.setIndeterminate(false);

        progressDialog.show();
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return importInBackground((Void[]) params);
    }

    @Override
    protected void onPostExecute(Object result) {
        showResult((Void) result);
    }

    @Override
    protected void onProgressUpdate(Object[] values) {
        updateProgress((Integer[]) values);
    }

}

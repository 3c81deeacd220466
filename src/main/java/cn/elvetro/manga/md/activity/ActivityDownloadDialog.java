/*
 * Shows a confirmation dialog for cancelling one file download, given a url and an optional file
 * name in the launching intent's extras. While the dialog is up, the activity binds ServiceMain
 * and keeps the download controller once the binder connects. Confirming asks that controller to
 * cancel the url; every choice, including back, finishes the activity. onDestroy then unbinds the
 * connection.
 */
package cn.elvetro.manga.md.activity;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;

import cn.elvetro.manga.service.DownloadContracts;
import cn.elvetro.manga.service.ServiceMain;
import cn.elvetro.manga.ui.BukaBaseActivity;
import cn.elvetro.wbk.ui.R;

public class ActivityDownloadDialog extends BukaBaseActivity {
  private String fileName;

  private String url;

  private DownloadContracts.DownloadService downloadController;
  private ServiceConnection serviceConnection;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    Bundle bundle = getIntent().getExtras();
    // Passed as is to cancelDownload, so it must match the key the service uses for the running
    // download.
    url = bundle.getString("url");
    fileName = bundle.getString("name");

    // The dialog is shown before the bind starts, so a very quick confirm can arrive while
    // downloadController is still null.
    showCancelDialog();
    bindDownloadService();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // serviceConnection is set in onCreate, so the unbind pairs with the bind made there.
    unbindService(serviceConnection);
  }

  /**
   * 显示放弃下载的Dialog
   */
  private void showCancelDialog() {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle(R.string.TipsTitle);
    // With an empty name a generic message is shown; otherwise the name is formatted into the
    // message.
    builder.setMessage(TextUtils.isEmpty(fileName) ? getString(R.string.file_download_cancel_tips)
        : getString(R.string.file_download_cancel_s_tips, fileName));

    builder.setNegativeButton(R.string.btnCancel, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int whichButton) {
        finish();
      }
    });

    builder.setPositiveButton(R.string.btnOk, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        // The cancel is sent only once the binding has delivered a controller; finish runs in
        // either case.
        if (downloadController != null) {
          downloadController.cancelDownload(url);
        }
        finish();
      }
    });

    builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialog) {
        finish();
      }
    });

    builder.show();

  }

  private void bindDownloadService() {
    Intent intent = new Intent(this, ServiceMain.class);
    serviceConnection = new DownloadServiceConnection();
    bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
  }

  private class DownloadServiceConnection implements ServiceConnection {
    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
      // The binder from ServiceMain is cast to the service's provider interface to get the
      // download controller.
      DownloadContracts.ServiceProvider binder = (DownloadContracts.ServiceProvider) service;
      if (binder != null) {
        downloadController = binder.getDownloadService();
      }
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {

    }
  }
}

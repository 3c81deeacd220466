/*
 * Binds to ServiceMain to get a DownloadContracts.StateListener and uses it to clear the cache
 * once the user confirms in a dialog. bind must run first, because it stores the context that
 * unbind, the dialog and the error toast all use. cacheService stays null until the connection
 * callback fires, so clearCache can be reached before the service is ready.
 */
package cn.elvetro.manga.util;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.widget.Toast;

import cn.elvetro.manga.service.DownloadContracts;
import cn.elvetro.manga.service.ServiceMain;
import cn.elvetro.wbk.ui.R;

public class CacheManager {
	class CacheConnection implements ServiceConnection {	
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder is cast to ServiceProvider, and only its StateListener is kept.
			DownloadContracts.ServiceProvider serviceProvider = (DownloadContracts.ServiceProvider) binder;

			if (serviceProvider != null) {
				CacheManager.this.cacheService = serviceProvider.getStateListener();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
		}
	}

	public CacheConnection connection;
	public DownloadContracts.StateListener cacheService;
	public Context context;

	public CacheManager() {
	}

	public void unbind() {
		if (connection != null) {
			context.unbindService(connection);
		}		
	}

	public void bind(Context context) {
		if(context != null) {
			this.context = context;

			Intent intent = new Intent(this.context, ServiceMain.class);
			connection = new CacheConnection();
			// BIND_AUTO_CREATE starts the service if it is not running; the connection is kept so
			// unbind can release this same binding.
			this.context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
		}
	}

	public void showClearCacheDialog() {
		if(context != null) {
			AlertDialog.Builder	dlg = new AlertDialog.Builder(context);
			dlg.setMessage(R.string.clearCacheTips);
			// Not cancelable, so the dialog closes only through one of its two buttons.
			dlg.setCancelable(false);

			dlg.setPositiveButton(R.string.btnOk, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
					CacheManager.this.clearCache();
				}
			});

			dlg.setNegativeButton(R.string.btnCancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
			});

			dlg.show();
		}
	}

	public void clearCache() {
		// If the service has not connected yet, an error toast is shown instead of clearing.
		if(cacheService != null) {
			cacheService.clearCache(false);
		} else {
			Toast.makeText(context, context.getString(R.string.clearCacheErr), Toast.LENGTH_SHORT).show();	       		
		}
	}
}

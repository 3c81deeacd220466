/*
 * Cancels the three download notifications through the system NotificationManager by fixed id: 7
 * for progress, 8 for completion, 9 for errors. These ids must match the ones the notifications
 * are posted with.
 */
package cn.elvetro.manga.service;

import android.app.NotificationManager;
import android.content.Context;

public class DownloadNotifier {
    private int cancelState = -1;
    private NotificationManager notifier;
    private Context context;
 
    public DownloadNotifier(Context context) {
        this.context = context;
        this.notifier = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }
 
    public void cancelProgress() {
        this.notifier.cancel(7);
    }
    
    public void cancelComplete() {
        this.notifier.cancel(8);
    }
    
    public void cancelError() {
        this.notifier.cancel(9);
    }
}

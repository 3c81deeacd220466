/*
 * Turns a download state code, carried as the custom payload, into a download status alert. It
 * remembers the previous state so that a repeated downloading state does not notify again. A tap
 * opens favourites when the download is done and the downloads screen otherwise, or the HD main
 * page in the official version.
 */
package cn.elvetro.manga.md.model.notification;

import android.content.Intent;

import cn.elvetro.manga.logic.VersionType;
import cn.elvetro.manga.md.activity.ActivityMain;
import cn.elvetro.manga.md.activity.ActivityMangaDownloads;
import cn.elvetro.manga.ui.hd.HDActivityMain;
import cn.elvetro.wbk.ui.R;

public class DownloadHandler implements Notifier.Handler  {

    /**
     * Starts at -1, so the first state received always counts as a change. The value lives in each
     * handler instance, and the factory makes a new handler for each download notice.
     */
    public int lastState = -1; //记录上一次状态
    /**
     * Indexed by state code: 0 downloading, 1 paused, 2 completed, 3 no network, 4 network level,
     * 5 error.
     */
    public int[] stateStringIds = { R.string.notifyDownloading, R.string.notifyPaused,
            R.string.notifyCompleted, R.string.notifyNoNetwork, R.string.notifyNetworkLevel,
            R.string.notifyDownErr};

    /**
     * 下载状态改变通知
     */
    @Override
    public boolean handle(Notifier notifier) {
        NotificationData data = notifier.getData();
        data.notifyId = 106; //下载通知固定用这个id
        int state = Integer.parseInt(data.custom.toString());

        // Only a repeated state 0 is suppressed. A 0 followed by 0 sends once, but a 3 followed by
        // 3 sends twice.
        if (state != lastState) {
            lastState = state;
        }
        else {
            if (lastState == 0) {
                return false; // 仍在下载中, 不重复通知
            }
        }

        data.title = notifier.getContext().getString(R.string.notifyDownloadTitle);
        data.text = notifier.getContext().getString(stateStringIds[lastState]);

        Intent intent = new Intent();
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);

        //根据下载状态，传递不同的intent
        if (lastState == 2) {
            //下载完成跳转到收藏界面
            intent.setClass(notifier.getContext(), VersionType.isOfficialVersion() ? HDActivityMain.class : ActivityMain.class);
            intent.putExtra("swtofav", true);
        } else {
            //跳转到下载漫画界面
            intent.setClass(notifier.getContext(), VersionType.isOfficialVersion() ? HDActivityMain.class : ActivityMangaDownloads.class);
        }

        // In the official version both branches open HDActivityMain with these page extras, and
        // state 2 also carries swtofav.
        if (VersionType.isOfficialVersion()) {
            intent.putExtra("page", 3);
            intent.putExtra("page_extra", "1");
        }

        notifier.withId(data.notifyId, intent);
        return true;
    }
}

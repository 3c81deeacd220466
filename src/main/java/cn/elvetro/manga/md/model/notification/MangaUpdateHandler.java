/*
 * Picks the text for a manga update alert from the count and names given at construction. It sets
 * a tap target on the favourites or HD main page, always with notification id 101.
 */
package cn.elvetro.manga.md.model.notification;

import android.content.Intent;

import cn.elvetro.manga.logic.VersionType;
import cn.elvetro.manga.md.activity.ActivityMain;
import cn.elvetro.manga.ui.hd.HDActivityMain;
import cn.elvetro.wbk.ui.R;

public class MangaUpdateHandler implements Notifier.Handler {

    private int updateCount;
    private String mangaName;
    private String chapterName;

    /**
     * Private, so the three values are always supplied.
     */
    private MangaUpdateHandler() {}

    public MangaUpdateHandler(int updateCount, String mangaName, String chapterName) {
        this.updateCount = updateCount;
        this.mangaName = mangaName;
        this.chapterName = chapterName;
    }

    @Override
    public boolean handle(Notifier notifier) {
        NotificationData data = notifier.getData();
        // More than one update shows only the count. A single update with a manga name shows the
        // name, plus the chapter name when that is not empty; count 1 with chapter "" picks
        // notifyUpdateManga2.
        if (updateCount > 1) {
            data.text = String.format(notifier.getContext().getString(R.string.notifyUpdateCount), updateCount);
        } else {
            // A single update with an empty manga name shows only the count.
            if (mangaName.equals(""))
                data.text = String.format(notifier.getContext().getString(R.string.notifyUpdateCount), updateCount);
            else {
                if (chapterName.equals(""))
                    data.text = String.format(notifier.getContext().getString(R.string.notifyUpdateManga2), mangaName);
                else
                    data.text = String.format(notifier.getContext().getString(R.string.notifyUpdateManga), mangaName, chapterName);
            }
        }

        Intent intent = new Intent();
        // The non-official main screen also gets the count as a string extra, along with swtofav
        // and key_from 10.
        if (VersionType.isOfficialVersion()) {
            intent.setClass(notifier.getContext(), HDActivityMain.class);
            intent.putExtra("page", 3);
        } else {
            intent.setClass(notifier.getContext(), ActivityMain.class);
            intent.putExtra("swtofav", true);
            intent.putExtra("key_from", 10);
            intent.putExtra("key_notification_param", Integer.toString(updateCount));
        }

        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The id given to withId is the literal 101, the same value assigned to data.notifyId
        // below, so the two must change together.
        notifier.withId(101, intent);
        data.title = notifier.getContext().getString(R.string.notifyUpdateTitle);
        data.notifyId = 101;
        data.description = "mangaUpdate";
        if (!VersionType.isOfficialVersion()) {
        }

        return true;
    }

}

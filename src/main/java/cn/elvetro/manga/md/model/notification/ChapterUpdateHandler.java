/*
 * Records a chapter update in the local history table and then, if update notifications are
 * enabled, fills a chapter-update alert that opens the manga's detail screen. The history write
 * comes first, so it is made even when the alert is later suppressed.
 */
package cn.elvetro.manga.md.model.notification;

import android.content.Intent;
import android.text.TextUtils;

import cn.elvetro.manga.logic.MangaHistoryTable;
import cn.elvetro.manga.md.activity.ActivityMangaDetail;
import cn.elvetro.manga.md.model.json.JsonMap;
import cn.elvetro.manga.ui.UnitFormatter;
import cn.elvetro.wbk.ui.R;

public class ChapterUpdateHandler implements Notifier.Handler {

    @Override
    public boolean handle(Notifier notifier) {
        MangaHistoryTable chapterDb = new MangaHistoryTable();
        // Returns false without touching the notification when the table cannot be initialised.
        boolean loadSuccess = chapterDb.init(notifier.getContext());
        if (!loadSuccess)
            return false;

        NotificationData data = notifier.getData();
        JsonMap customData = NotificationData.toParams(data.custom);

        int mangaId = customData.optInt("mid", 0);
        String mangaName = customData.optString("mname", "");

        int chapterId = customData.optInt("last_cid", 0);
        String chapterTitle = customData.optString("last_cname", "");
        String chapterUpdateTime = customData.optString("last_time", "");

        // The table is released right after the write and before its result is checked, so it is
        // freed whether markNeedUpload succeeds or fails.
        boolean updateSuccess = chapterDb.markNeedUpload(mangaId, chapterId, chapterUpdateTime);
        chapterDb.release();
        if (!updateSuccess)
            return false;

        if (!notifier.isUpdateNotifyEnabled())
            return false;

        data.notifyId = 113;
        data.description = "chapter_update";

        // A title and text from the pushed data are kept; the defaults fill in only when they are
        // empty.
        if (TextUtils.isEmpty(data.title))
            data.title = notifier.getContext().getResources().getString(R.string.notifyUpdateTitle);
        if (TextUtils.isEmpty(data.text)) {
            String unitTitle = chapterTitle;
            // A missing chapter name falls back to UnitFormatter's label built from the chapter
            // id.
            if (TextUtils.isEmpty(chapterTitle))
                unitTitle = UnitFormatter.formatUnit(notifier.getContext(), chapterId);
            data.text = notifier.getContext().getString(R.string.notifyUpdateManga, mangaName, unitTitle);
        }

        Intent intent = new Intent();
        intent.setClass(notifier.getContext(), ActivityMangaDetail.class);
        intent.putExtra("mangaId", mangaId);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);

        notifier.withId(data.notifyId, intent);
        return true;
    }
}

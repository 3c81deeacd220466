/*
 * Builds analytics events as lists of key–value pairs and passes each to the shared StatReporter
 * singleton through recordLegacy, always with 0 as the last argument. Most methods convert their
 * ints to decimal strings and add some string fields only when non-empty, so one event type can
 * carry different key sets. Two methods are throttled through SettingsPrefs: the favourites list
 * is sent at most once per 24-hour window, split into chunks, and the installed-package match runs
 * once per UTC day, saving its result and time after recording.
 */
package cn.elvetro.manga.logic;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import cn.elvetro.manga.md.model.json.KeyValue;
import cn.elvetro.manga.md.model.json.KeyValuePair;
import cn.elvetro.manga.util.Md5Util;

import java.util.ArrayList;
import java.util.List;

public class StatEvents {

    /**
     * The param value is added as given, even when null or empty.
     */
    public static void reportNotificationRun(int type, int action, String param, int run) {
        List<KeyValue> list = new ArrayList<KeyValue>();
        list.add(new KeyValuePair("type", Integer.toString(type)));
        list.add(new KeyValuePair("action", Integer.toString(action)));
        list.add(new KeyValuePair("param", param));
        list.add(new KeyValuePair("run", Integer.toString(run)));
        StatReporter.getInstance().recordLegacy("notification", list, 0);
    }

    /**
     * Delegates to reportAppAction: event becomes "act", the action slot is 0 so "ref" is "0", ref
     * becomes "page", and the empty list adds no "ref_param".
     */
    public static void reportApp(int activity, int event, int ref) {
        reportAppAction(activity, event, 0, ref, "");
    }

    /**
     * Same "fav" event as reportFavorite with a leading "pid" key; refParam is always added, even
     * when empty.
     */
    public static void reportFavoriteAction(int fromMangaId, int mangaId, int action, int ref, String refParam) {
        List<KeyValue> list = new ArrayList<KeyValue>();
        list.add(new KeyValuePair("pid", Integer.toString(fromMangaId)));
        list.add(new KeyValuePair("mid", Integer.toString(mangaId)));
        list.add(new KeyValuePair("act", Integer.toString(action)));
        list.add(new KeyValuePair("ref", Integer.toString(ref)));
        list.add(new KeyValuePair("ref_param", refParam));
        StatReporter.getInstance().recordLegacy("fav", list, 0);
    }

    /**
     * Keys do not follow parameter names: param fills "act", action fills "ref" and ref fills
     * "page", so reportAppAction(3, 7, 1, 9, "") yields appid=3, act=7, ref=1, page=9.
     */
    public static void reportAppAction(int activity, int param, int action, int ref, String mangaList) {
        List<KeyValue> list = new ArrayList<KeyValue>();

        list.add(new KeyValuePair("appid", Integer.toString(activity)));
        list.add(new KeyValuePair("act", Integer.toString(param)));
        list.add(new KeyValuePair("ref", Integer.toString(action)));

        // For a null or empty list the "ref_param" key is left out, not sent blank.
        if (!TextUtils.isEmpty(mangaList)) {
            list.add(new KeyValuePair("ref_param", mangaList));
        }

        list.add(new KeyValuePair("page", Integer.toString(ref)));

        StatReporter.getInstance().recordLegacy("app", list, 0);
    }

    /**
     * Keys follow argument position: channelId goes to "cid", chapterId to "pid" and pageId to
     * "way".
     */
    public static void reportShareManga(int mangaId, int channelId, int chapterId, int pageId) {
        List<KeyValue> list = new ArrayList<KeyValue>();
        list.add(new KeyValuePair("mid", Integer.toString(mangaId)));
        list.add(new KeyValuePair("cid", Integer.toString(channelId)));
        list.add(new KeyValuePair("pid", Integer.toString(chapterId)));
        list.add(new KeyValuePair("way", Integer.toString(pageId)));
        StatReporter.getInstance().recordLegacy("share_manga", list, 0);
    }

    public static void reportFavorite(int mangaId, int action, int ref, String refParam) {
        List<KeyValue> list = new ArrayList<KeyValue>();

        list.add(new KeyValuePair("mid", Integer.toString(mangaId)));
        list.add(new KeyValuePair("act", Integer.toString(action)));
        list.add(new KeyValuePair("ref", Integer.toString(ref)));

        list.add(new KeyValuePair("ref_param", refParam));

        StatReporter.getInstance().recordLegacy("fav", list, 0);
    }

    /**
     * The first argument is sent as "gid"; "ref_param" and "act_param" appear only when their
     * strings are non-empty.
     */
    public static void reportExhibition(int param, int exhId, int ref, String refParam, int act, String actParam) {
        List<KeyValue> list = new ArrayList<KeyValue>();

        list.add(new KeyValuePair("gid", Integer.toString(param)));
        list.add(new KeyValuePair("eid", Integer.toString(exhId)));
        list.add(new KeyValuePair("ref", Integer.toString(ref)));
        if (!TextUtils.isEmpty(refParam)) {
            list.add(new KeyValuePair("ref_param", refParam));
        }
        list.add(new KeyValuePair("act", Integer.toString(act)));
        if (!TextUtils.isEmpty(actParam)) {
            list.add(new KeyValuePair("act_param", actParam));
        }

        StatReporter.getInstance().recordLegacy("exhibition", list, 0);
    }

    public static void reportRecomAfterReadShow(int mangaId, int pos, String ref) {
        List<KeyValue> list = new ArrayList<KeyValue>();
        list.add(new KeyValuePair("mid", Integer.toString(mangaId)));
        list.add(new KeyValuePair("type", Integer.toString(pos)));
        list.add(new KeyValuePair("param", ref));
        StatReporter.getInstance().recordLegacy("recom_after_read_show", list, 0);
    }

    /**
     * The time argument is sent under "action"; "param" is added only for a non-empty ref.
     */
    public static void reportReaderLoading(int mangaId, int type, String ref, int time) {
        List<KeyValue> list = new ArrayList<KeyValue>();

        list.add(new KeyValuePair("mid", Integer.toString(mangaId)));
        list.add(new KeyValuePair("type", Integer.toString(type)));
        if (!TextUtils.isEmpty(ref)) {
            list.add(new KeyValuePair("param", ref));
        }

        list.add(new KeyValuePair("action", Integer.toString(time)));

        StatReporter.getInstance().recordLegacy("reader_loading", list, 0);
    }

    /**
     * The action argument goes to "type" and rs to "action"; seqparam is dropped when null or
     * empty.
     */
    public static void reportRecomAfterRead(int action, String seqparam, int rs, int mangaId) {
        List<KeyValue> list = new ArrayList<KeyValue>();

        list.add(new KeyValuePair("type", Integer.toString(action)));
        if (!TextUtils.isEmpty(seqparam)) {
            list.add(new KeyValuePair("param", seqparam));
        }

        list.add(new KeyValuePair("action", Integer.toString(rs)));
        list.add(new KeyValuePair("mid", Integer.toString(mangaId)));

        StatReporter.getInstance().recordLegacy("recom_after_read", list, 0);
    }

    /**
     * mid is sent as "index" and title as "name"; only param is optional.
     */
    public static void reportCate(int category, String param, int mid, String title) {
        List<KeyValue> list = new ArrayList<KeyValue>();

        list.add(new KeyValuePair("func", Integer.toString(category)));
        if (!TextUtils.isEmpty(param)) {
            list.add(new KeyValuePair("param", param));
        }
        list.add(new KeyValuePair("index", Integer.toString(mid)));
        list.add(new KeyValuePair("name", title));

        StatReporter.getInstance().recordLegacy("cate", list, 0);
    }

    /**
     * A null or empty api name records nothing.
     */
    public static void reportApiError(String api) {
        if (!TextUtils.isEmpty(api)) {
            List<KeyValue> list = new ArrayList<KeyValue>();
            list.add(new KeyValuePair("func", api));
            StatReporter.getInstance().recordLegacy("apierror", list, 0);
        }
    }

    public static void reportSearch(String key, int found) {
        List<KeyValue> list = new ArrayList<KeyValue>();
        list.add(new KeyValuePair("rs", Integer.toString(found)));
        if (!TextUtils.isEmpty(key)) {
            list.add(new KeyValuePair("keyword", key));
        }
        StatReporter.getInstance().recordLegacy("search", list, 0);
    }

    /**
     * The boolean is sent as the string "true" or "false".
     */
    public static void reportNotification(String msg, boolean push) {
        List<KeyValue> list = new ArrayList<KeyValue>();
        list.add(new KeyValuePair("description", msg));
        list.add(new KeyValuePair("enable", String.valueOf(push)));
        StatReporter.getInstance().recordLegacy("send_notification", list, 0);
    }

    /**
     * Upper bound on ids joined into one "favlist" event.
     */
    private static final int kMaxFavorPerReport = 50;
    /**
     * Used as a rolling window in reportFavList and as the UTC day length in
     * reportChannelPackages.
     */
    private static final long kMillisecondsPerDay = 86400000L;

    // At most once per 24 hours, reports the favourite ids in chunks of kMaxFavorPerReport.
    public static void reportFavList(int[] mangaIds, Context context) {
        // A null array is treated as empty, and an empty array still produces one event.
        if (mangaIds == null)
            mangaIds = new int[0];

        long last = SettingsPrefs.getInstance().getLastFavorListReportingTime(context);
        final long now = System.currentTimeMillis();

        // The window is relative to the stored time, not calendar days: a report at 23:00 blocks
        // the next until 23:00 the following day.
        if (now - last >= kMillisecondsPerDay) {
            final int count = mangaIds.length;
            // Ceiling division: 120 ids give (119/50)+1 = 3 pages; 0 ids give (-1/50)+1 = 1
            // because Java truncates toward zero, so one event with empty "mids" is sent.
            final int pages = ((count - 1) / kMaxFavorPerReport) + 1;
            for (int i = 0; i < pages; ++i) {
                final int from = i * kMaxFavorPerReport;
                // The last page takes the remainder: for 120 ids, page 3 starts at 100 and takes
                // min(50, 20) = 20.
                final int c = Math.min(kMaxFavorPerReport, count - from);
                StringBuilder sb = new StringBuilder(c * 7);
                for (int j = 0; j < c; ++j) {
                    if (j > 0)
                        sb.append(",");
                    sb.append(mangaIds[from + j]);
                }
                List<KeyValue> list = new ArrayList<KeyValue>();
                list.add(new KeyValuePair("mids", sb.toString()));
                // "prog" is 1-based and "total" is the page count, so a receiver sees 1 of 3, 2 of
                // 3, 3 of 3.
                list.add(new KeyValuePair("prog", String.valueOf(i + 1)));
                list.add(new KeyValuePair("total", String.valueOf(pages)));
                StatReporter.getInstance().recordLegacy("favlist", list, 0);
            }
            // The time is saved only after every chunk is recorded, so an exception mid-loop
            // leaves the old time and the next call tries again.
            SettingsPrefs.getInstance().setLastFavorListReportingTime(context, now);
        }
    }

    // Once per calendar day, reports which of the given entries match an installed package by hashed name.
    public static void reportChannelPackages(PackageHash[] ids, Context context) {
        // A null context or a null or empty table does nothing, not even the time update.
        if (ids != null && ids.length != 0 && context != null) {
            long last = SettingsPrefs.getInstance().getLastCPListReportingTime(context);
            final long now = System.currentTimeMillis();

            // Dividing epoch milliseconds by the day length gives UTC day numbers, so a new day
            // passes the check; a stored time of zero always passes.
            final long old = (last / kMillisecondsPerDay);
            final long too = now / kMillisecondsPerDay;
            if (last == 0L || old != too) {

                final PackageManager packageManager = context.getPackageManager();
                List<PackageInfo> appList = packageManager.getInstalledPackages(0);
                List<Integer> ppl = new ArrayList<Integer>();

                for (PackageInfo pi : appList) {
                    // Each installed package name is lowercased, prefixed with "cp" and hashed;
                    // the comparison ignores case, so upper- or lower-case hex in PackageHash.md5
                    // both match.
                    String md5 = Md5Util.md5("cp" + pi.packageName.toLowerCase());
                    for (PackageHash id : ids) {
                        // The break stops at the first matching entry, so each installed package
                        // adds at most one id.
                        if (md5.equalsIgnoreCase(id.md5)) {
                            ppl.add(id.id);
                            break;
                        }
                    }
                }

                // Ids are joined with commas and no trailing separator; with no matches p is empty
                // and the event is still recorded.
                StringBuilder ss = new StringBuilder();
                int sz = ppl.size();
                if (sz > 0) {
                    ss.append(ppl.get(0));
                    for (int i = 1; i < sz; ++i) {
                        ss.append(",");
                        ss.append(ppl.get(i));
                    }
                }

                String p = ss.toString();

                List<KeyValue> list = new ArrayList<KeyValue>();
                list.add(new KeyValuePair("p", p));
                StatReporter.getInstance().recordLegacy("cp2", list, 0);

                // The list and time are saved after recording, so a later call on the same UTC day
                // does nothing even when nothing matched.
                SettingsPrefs.getInstance().setLastCPList(context, p);
                SettingsPrefs.getInstance().setLastCPListReportingTime(context, now);
            }
        }
    }

}

/*
 * Builds the home recommendation feed from a list of manga id pairs fetched by the user's gender,
 * age and ten most recent reads, and serves it in batches of up to 20 ids. The position within
 * that list is kept in SettingsPrefs, so a later instance resumes where the last one stopped. When
 * no batch can be built, or the batch request returns null, load falls back to a plain paged
 * request. Page 0 from either path is written to the local store.
 */
package cn.elvetro.manga.md.store.source;

import android.content.Context;

import cn.elvetro.manga.logic.ApiClient;
import cn.elvetro.manga.logic.MangaHistoryTable;
import cn.elvetro.manga.logic.SettingsPrefs;
import cn.elvetro.manga.md.model.k.b.FeedPage;
import cn.elvetro.manga.md.model.k.b.FeedSection;
import cn.elvetro.manga.md.model.k.b.IdListResponse;
import cn.elvetro.manga.md.model.k.b.IntPair;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PagedContentSource implements ContentSource {
    private Context context;

    private LocalContentSource store;
    private int position = 0;
    /**
     * In each pair, first is a manga id and second is what getCountById copies into a section's
     * kind. The list is emptied when used up or on clearCache.
     */
    private List<IntPair> items = new ArrayList<>();

    public PagedContentSource(Context context, LocalContentSource store) {
        this.context = context;
        this.store = store;

        position = SettingsPrefs.getInstance().getMainRecommendLastPosition(context);
    }

    private FeedPage fetchPage(int pageIndex) {
        int refSource = SettingsPrefs.getInstance().getMainUserRecommendPage(context);
        int gender = SettingsPrefs.getInstance().getUserGuideGender(context);
        String ageRange = SettingsPrefs.getInstance().getUserGuideAge(context);
        ApiClient client = new ApiClient();
        // The API page number is one-based, so index 0 requests page 1.
        FeedPage page = client.getRecommendHomeV4(pageIndex + 1, refSource, gender, ageRange);
        if (pageIndex == 0) {
            store.save(page);
        }
        return page;
    }

    private void saveProgress() {
        SettingsPrefs.getInstance().setMainRecommendLastPosition(context, position);
    }

    private int getCountById(int id) {
        for (IntPair ip : items) {
            if (ip.first == id) {
                return ip.second;
            }
        }
        return 0;
    }

    private void loadItems() {
        int gender = SettingsPrefs.getInstance().getUserGuideGender(context);
        String age = SettingsPrefs.getInstance().getUserGuideAge(context);
        int intAge = 0;
        try {
            // A non-numeric age leaves intAge at 0.
            intAge = Integer.valueOf(age);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }

        int[] readHistory;
        MangaHistoryTable table = new MangaHistoryTable();
        table.init(context);
        readHistory = table.queryRecentMids(10);
        table.release();

        ApiClient client = new ApiClient();
        IdListResponse response = client.getRecommendBySexYear(gender, intAge, readHistory);
        if (response != null && response.code == 0
                && response.mids != null && response.mids.length > 0) {
            Collections.addAll(items, response.mids);

            // A saved position past the new list restarts at 0; for example, position 45 with only
            // 30 ids.
            if (position >= response.mids.length) {
                //progress reset to start
                position = 0;
                saveProgress();
            }
        }
    }

    private FeedPage fetchBatch(int pageIndex, boolean clearCache) {
        if (clearCache) {
            position = 0;
            saveProgress();
            items.clear();
            loadItems();
        } else if (items.isEmpty()) {
            loadItems();
        }

        FeedPage page = null;
        if (!items.isEmpty()) {
            // Example: 45 ids at position 40 give remain 5, so ids 40 to 44 are sent. After
            // success, position reaches 45 and is reset to 0 with the list cleared, so the next
            // call reloads it.
            int batchLimit = 20;
            int currentCount = items.size();
            int remain = items.size() - position;
            int size = remain < batchLimit ? remain : batchLimit;
            int[] mids = new int[size];
            for (int i = 0; i < size; i++) {
                IntPair item = items.get(position + i);
                mids[i] = item.first;
            }

            // fetch API
            ApiClient client = new ApiClient();
            page = client.getRecommendHomeByMids(pageIndex + 1, mids);
            // On a failed or null page the position is not advanced, so the next call sends the
            // same ids; a non-null page with a non-zero code is still returned, and load does not
            // fall back.
            if (page != null && page.code == 0) {
                // save progress
                position += mids.length;
                saveProgress();

                // set has next
                page.hasNext = true;
                if (position >= currentCount) {
                    position = 0;
                    saveProgress();

                    items.clear();
                }

                if (page.sections != null) {
                    for (FeedSection section : page.sections) {
                        // Every section gets count 1. A type 5 section whose first item has a
                        // positive mid gets its kind from the matching pair, or 0 when none
                        // matches; for example, pair (101, 3) gives kind 3.
                        section.count = 1;
                        if (section.type == 5) {
                            if (section.items != null && section.items.length > 0) {
                                int mid = section.items[0].mid;
                                if (mid > 0) {
                                    section.kind = getCountById(mid);
                                }
                            }
                        }
                    }
                }

                if (pageIndex == 0) {
                    store.save(page);
                }
            }
        }

        return page;
    }

    @Override
    public FeedPage load(int pageIndex, boolean clearCache) {
        FeedPage page = fetchBatch(pageIndex, clearCache);
        // Null means no ids were available or the batch request returned null.
        if (page == null) {
            page = fetchPage(pageIndex);
        }
        return page;
    }
}

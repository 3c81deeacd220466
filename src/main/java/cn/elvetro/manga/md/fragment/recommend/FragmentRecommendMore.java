/*
 * Shows the extended list of a single recommendation section. newInstance packs sid, refer and
 * referParam into the arguments, and onCreate reads them back. requestData fetches page pageno + 1
 * of that section through ApiClient. appendData clears the list on request and turns the section
 * into topic rows or grouped image rows. Clicks launch links tagged with the stored refer values,
 * and stat events are sent with source 2.
 */
package cn.elvetro.manga.md.fragment.recommend;

import android.os.Bundle;

import cn.elvetro.manga.logic.ApiClient;
import cn.elvetro.manga.logic.LinkLauncher;
import cn.elvetro.manga.md.model.ResultHolder;
import cn.elvetro.manga.md.model.k.b.FeedItem;
import cn.elvetro.manga.md.model.k.b.FeedSectionPage;
import cn.elvetro.manga.md.model.k.b.ViewItem;
import cn.elvetro.manga.md.stat.MainRecommendEvent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class FragmentRecommendMore extends FragmentRecommendBase {
    public static final String TAG = FragmentRecommendMore.class.getSimpleName();
    /**
     * Ids of topic items already added; cleared when appendData rebuilds the list.
     */
    private Set<Integer> loadedIds = new HashSet();
    private int refer;
    private String referParam;
    private int sid;

    public static FragmentRecommendMore newInstance(int sid, int refer, String referParam) {
        Bundle args = new Bundle();
        args.putInt("sid", sid);
        args.putInt("refer", refer);
        args.putString("refer_param", referParam);
        args.putBoolean("swipe_to_refresh", true);
        FragmentRecommendMore frag = new FragmentRecommendMore();
        frag.setArguments(args);
        return frag;
    }

    @Override
    protected void addEntry(int actionid, int type, int param, int flags) {
        new MainRecommendEvent(actionid, type, param, flags, 2).send();
    }

    /**
     * The clear argument is not read here, because clearing happens in appendData. Only types 4
     * and 3 add rows; any other type adds nothing.
     */
    private void appendGroups(FeedSectionPage groups, boolean clear) {
        if (groups.items != null && groups.items.length > 0) {
            int length = groups.items.length;
            int sectionId = groups.id;
            if (groups.type == 4) {
                // Unlike the main feed, which skips whole sections, duplicates are filtered per
                // item id, so a topic repeated on a later page is not added twice.
                for (int i = 0; i < length; i++) {
                    if (!this.loadedIds.contains(Integer.valueOf(groups.items[i].id))) {
                        this.loadedIds.add(Integer.valueOf(groups.items[i].id));
                        this.items.add(new ViewItem(typeTopic, 0, groups.items[i], sectionId));
                    }
                }
            } else if (groups.type == 3) {
                // Same grouping as the main feed: runs of equal type are trimmed by flushGroup to
                // whole rows of 1, 2 or 3, and no title row is added.
                List<FeedItem> safeitems = new ArrayList<>();
                List<FeedItem> todo = new ArrayList<>(3);
                int lastType = 0;
                FeedItem[] feedItemArr = groups.items;
                for (FeedItem item : feedItemArr) {
                    if (item.type != lastType) {
                        flushGroup(safeitems, todo, lastType);
                    }
                    todo.add(item);
                    lastType = item.type;
                }
                flushGroup(safeitems, todo, lastType);
                if (safeitems.size() > 0) {
                    // seq restarts at 0 whenever the type changes; for example, types [1,2,2] give
                    // 0,0,1.
                    int seq = 0;
                    int prevType = 0;
                    int next = 0;
                    while (true) {
                        int index = next;
                        if (index >= safeitems.size()) {
                            break;
                        }
                        FeedItem item = safeitems.get(index);
                        if (prevType == item.type) {
                            seq++;
                        } else {
                            seq = 0;
                        }
                        switch (item.type) {
                            case 1:
                                this.items.add(new ViewItem(typeLandscape, 0, item, sectionId, seq));
                                break;
                            case 2:
                                this.items.add(new ViewItem(typeHalf, 0, item, sectionId, seq));
                                break;
                            case 3:
                                this.items.add(new ViewItem(typePortrait, 0, item, sectionId, seq));
                                break;
                        }
                        prevType = item.type;
                        next = index + 1;
                    }
                }
            }
        }
    }

    @Override
    protected void addItem(int actionid, String link, String title, int type, int param, int flags) {
        // The launch uses the refer and referParam from the arguments rather than building a JSON
        // extra.
        LinkLauncher.launchWithBundle(getActivity(), actionid, link, this.refer, this.referParam, title, type);
    }

    @Override
    protected ResultHolder requestData(int pageno) {
        ApiClient apiClient = new ApiClient();
        // The requested page is one higher than pageno, so pageno 0 asks for page 1.
        FeedSectionPage page = apiClient.getRecomHomeV3BySid(this.sid, pageno + 1);
        ResultHolder<FeedSectionPage> ret = null;
        // A null page gives a null result. A non-zero code is still copied, with hasMore taken from
        // hasNext.
        if (page != null) {
            ret = new ResultHolder<>();
            ret.code = page.code;
            ret.hasMore = page.hasNext;
            ret.count = 1;
            ret.data = page;
        }
        return ret;
    }

    @Override
    protected void appendData(ResultHolder rt, boolean clear) {
        // Matches the main feed's handling, except that nothing is saved to SettingsPrefs and the
        // scroll is not nudged.
        if (rt == null || rt.code != 0 || rt.data == null) {
            this.loadingMore = false;
        } else {
            if (clear) {
                this.items.clear();
                this.loadedIds.clear();
            }
            appendGroups((FeedSectionPage) rt.data, clear);
            this.loadingMore = true;
        }
        this.adapter.notifyDataSetChanged();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle header = getArguments();
        if (header != null) {
            // Missing arguments default to 0 for sid and refer and to an empty referParam.
            this.sid = header.getInt("sid", 0);
            this.refer = header.getInt("refer", 0);
            this.referParam = header.getString("refer_param", "");
        }
    }

    private void flushGroup(List<FeedItem> target, List<FeedItem> todo, int lastType) {
        if (!todo.isEmpty()) {
            if (lastType == 1) {
                target.addAll(todo);
            } else if (lastType == 2) {
                int len = todo.size();
                if (len >= 2) {
                    int round = (len / 2) * 2;
                    FeedItem[] items = todo.toArray(new FeedItem[len]);
                    Collections.addAll(target, Arrays.copyOfRange(items, 0, round));
                }
            } else if (lastType == 3) {
                int len = todo.size();
                if (len >= 3) {
                    int round = (len / 3) * 3;
                    FeedItem[] items = todo.toArray(new FeedItem[len]);
                    Collections.addAll(target, Arrays.copyOfRange(items, 0, round));
                }
            }
            todo.clear();
        }
    }
}

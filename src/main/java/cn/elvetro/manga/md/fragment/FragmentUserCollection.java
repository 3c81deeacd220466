/*
 * Shows a grid of the comics a user has collected, built on FragmentBaseItemGrid. newInstance
 * packs the user id, refer values and grid options into arguments, and onCreate reads back the
 * user id and refer values. requestData fetches pages of 36 and turns each comic not seen before
 * into a GridItem, recording it in comicItems at the same time. onItemClick uses the item's
 * viewType to open either the detail screen or the animated screen with the comic id and refer
 * values.
 */
package cn.elvetro.manga.md.fragment;

import android.os.Bundle;
import android.text.TextUtils;

import cn.elvetro.manga.logic.ApiClient;
import cn.elvetro.manga.md.activity.ActivityAnimatedManga;
import cn.elvetro.manga.md.activity.ActivityMangaDetail;
import cn.elvetro.manga.md.model.ResultHolder;
import cn.elvetro.manga.md.model.d.ComicItem;
import cn.elvetro.manga.md.model.d.ComicListResponse;
import cn.elvetro.wbk.ui.R;

import java.util.ArrayList;
import java.util.List;

public class FragmentUserCollection extends FragmentBaseItemGrid {
	public static final String TAG = FragmentUserCollection.class.getName();

	private int userId = 0;
	private int referType = 0;
	private String referParam = "";

	// 已收藏的单品
	private List<ComicItem> comicItems = new ArrayList<ComicItem>();

	/**
	 * Only "uid", "refer" and "refer_param" are read back in this class; the other three options
	 * are only stored here.
	 */
	public static FragmentUserCollection newInstance(int userId, int refer, String referParam) {
		Bundle args = new Bundle();
		args.putInt("uid", userId);
		args.putInt("refer", refer);
		args.putString("refer_param", referParam);
		args.putBoolean("swipe_to_refresh", false);
		args.putInt("loading_type", 2);
		args.putBoolean("show_error_box", true);

		FragmentUserCollection ft = new FragmentUserCollection();
		ft.setArguments(args);

		return ft;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle bundle = getArguments();
		if (bundle != null) {
			// Missing keys fall back to user 0, refer 0 and an empty param.
			userId = bundle.getInt("uid", 0);
			referType = bundle.getInt("refer", 0);
			referParam = bundle.getString("refer_param", "");
		}
	}

	private void openMangaDetail(int item) {
		ActivityMangaDetail.start(getActivity(), item, referType, referParam);
	}

	private void openAnimatedManga(int item) {
		ActivityAnimatedManga.launch(getActivity(), item, referType, referParam);
	}

	@Override
	public void onItemClick(int position, GridItem item) {
		// position indexes comicItems, which receives each new comic in the same order as the grid
		// rows built in requestData. Repeats are skipped in both.
		ComicItem cItem = comicItems.get(position);
		// viewType 1 or 4 opens the detail screen and 2 opens the animated screen; any other type,
		// such as 0, does nothing.
		switch (item.viewType) {
		case 1:
		case 4:
			openMangaDetail(cItem.id);
			break;
		case 2:
			openAnimatedManga(cItem.id);
			break;
		}
	}

	@Override
	protected ResultHolder requestData(int page) {
		ApiClient logic = new ApiClient();
		ComicListResponse response = logic.getUserCollectionItems(userId, page, 36);

		// process result
		ResultHolder holder = new ResultHolder();
        // For a null response or a non-zero code, the holder is returned without code, data or
        // count being set here.
        if (response != null && response.code == 0) {
            holder.code = 0;
            holder.hasMore = response.hasNext;

            List<GridItem> list;
            list = new ArrayList<GridItem>();
            if (response.comics != null && response.comics.length > 0) {
                for (ComicItem i : response.comics) {
                    // 处理item是否已加入
                    boolean found = false;
                    // A linear search by id; comics already held are skipped, which keeps
                    // comicItems and the grid rows in step.
                    if (!comicItems.isEmpty()) {
                        for (ComicItem iItem : comicItems) {
                            if (iItem.id == i.id) {
                                found = true;
                                break;
                            }
                        }
                    }

                    if (!found) {
                        comicItems.add(i);

                        // convert to grid item
                        int itemType = 0;

                        // Maps comic type to grid viewType: 1 to 2, 0 to 1, 2 to 4; any other type
                        // keeps 0, which onItemClick ignores.
                        if (i.type == 1) {
                            itemType = 2;
                        } else if (i.type == 0) {
                            itemType = 1;
                        } else if (i.type == 2) {
                            itemType = 4;
                        }

                        String info = i.name;
                        // Finished comics have their name wrapped by the detailFinishedTitle
                        // format.
                        if (i.finished) {
                            info = String.format(getActivity().getString(R.string.detailFinishedTitle),
                                    info);
                        }

                        String action = "";
                        // TextUtils.isEmpty covers both null and empty, so the action text stays
                        // empty unless an update date exists.
                        if (!TextUtils.isEmpty(i.lastUpdate)) {
                            action = String.format(getActivity().getString(R.string.historyUpDate),
                                    i.lastUpdate);
                        }

                        GridItem item = new GridItem(itemType, i.id, i.logo, info,
                                i.author, action, false);
                        list.add(item);
                    }
                }
            }

            holder.data = list;
            // count is the number of new items, which can be fewer than 36 when repeats were
            // skipped.
            holder.count = list.size();
        }

        return holder;
	}
}

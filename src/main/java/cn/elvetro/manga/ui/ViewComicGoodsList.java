/*
 * Shows a paged, network-loaded list of goods for one class id, each row with a banner, a title,
 * text and a status marker. The base list view drives paging. requestPage fetches pages through
 * ApiClient, and parseResult turns each response into a PageInfo, appends its goods to the shared
 * list and refreshes the adapter. The adapter and the click handler both read that list by
 * position. initList must run before any page is parsed, because it creates the list, the adapter,
 * the gray filter and the banner size that getView uses.
 */
package cn.elvetro.manga.ui;

import android.content.Context;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.net.Uri;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.elvetro.manga.logic.ApiClient;
import cn.elvetro.manga.logic.GoodsListResult;
import cn.elvetro.manga.logic.PageInfo;
import cn.elvetro.manga.logic.SettingsPrefs;
import cn.elvetro.manga.logic.GoodsItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ViewComicGoodsList extends ViewNetListBase implements AdapterView.OnItemClickListener {
    /**
     * Every method checks the position against the goods list and falls back to null, or to 0 for
     * counts and ids, when the position is out of range.
     */
    class GoodsAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return goods != null ? goods.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            Object result = null;
            if (goods != null && position >= 0 && position < goods.size()) {
                result = goods.get(position);
            }

            return result;
        }

        @Override
        public long getItemId(int position) {
            long result = 0;
            if (goods != null && position >= 0 && position < goods.size()) {
                result = position;
            }

            return result;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View result = null;
            if (goods != null && position >= 0 && position < goods.size()) {
                GoodsViewHolder holder = null;

                // A view is inflated only when no recycled one is given. The holder caches the
                // child views in the tag, and the banner size is applied once here, so recycled
                // rows keep it.
                if (convertView == null) {
                    holder = new GoodsViewHolder();

                    convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_list_gooods, parent, false);

                    holder.bannerView = (ImageView) convertView.findViewById(R.id.banner);
                    ViewGroup.LayoutParams params = holder.bannerView.getLayoutParams();
                    params.width = imageWidth;
                    params.height = imageHeight;
                    holder.bannerView.requestLayout();

                    holder.nameView = (TextView) convertView.findViewById(R.id.name);
                    holder.descView = (TextView) convertView.findViewById(R.id.text);
                    holder.normalStatusView = (TextView) convertView.findViewById(R.id.status_normal);
                    holder.removedStatusView = (ImageView) convertView.findViewById(R.id.status_removed);

                    convertView.setTag(holder);
                } else {
                    holder = (GoodsViewHolder) convertView.getTag();
                }

                GoodsItem item = goods.get(position);
                if (!TextUtils.isEmpty(item.imageUrl)) {
                    Uri uri = Uri.parse(item.imageUrl);
                    holder.bannerView.setImageURI(uri);
                } else {
                    holder.bannerView.setImageDrawable(null);
                }
                holder.nameView.setText(item.title);
                holder.descView.setText(item.text);

                // Status 0 shows the item normally. Any other value grays the banner, lightens the
                // title and swaps the normal status text for the removed marker. Both branches set
                // every property, so a recycled row never keeps the other state.
                if (item.status == 0) {
                    holder.bannerView.setColorFilter(null);
                    holder.nameView.setTextColor(getContext().getResources().getColor(R.color.text_title));
                    holder.normalStatusView.setVisibility(View.VISIBLE);
                    holder.removedStatusView.setVisibility(View.GONE);
                } else {
                    holder.bannerView.setColorFilter(grayFilter);
                    holder.nameView.setTextColor(getContext().getResources().getColor(R.color.text_title_light_2));
                    holder.normalStatusView.setVisibility(View.GONE);
                    holder.removedStatusView.setVisibility(View.VISIBLE);
                }

                result = convertView;
            }
            return result;
        }
    }

    public interface OnGoodsClickListener {
        public void onGoodsClick(GoodsItem item);
    }

    private GoodsAdapter adapter;
    private int clsId;
    private List<GoodsItem> goods;
    private OnGoodsClickListener goodsClickListener;
    private int imageWidth, imageHeight;
    private ColorMatrixColorFilter grayFilter;

    private class GoodsViewHolder {
        public ImageView bannerView;
        public TextView nameView;
        public TextView descView;
        public TextView normalStatusView;
        public ImageView removedStatusView;
    }

    public ViewComicGoodsList(Context context) {
        super(context);
    }

    @Override
    public void initList(BaseAdapter adapterNull) {
        adapter = new GoodsAdapter();

        goods = new ArrayList<GoodsItem>();

        super.initList(adapter);

        int dividerHeight = (int) getResources().getDimension(R.dimen.comic_show_list_divider_height);

        ListView list = getListView();
        list.setOnItemClickListener(this);
        list.setDivider(this.getResources().getDrawable(R.color.transparent));
        list.setDividerHeight(dividerHeight);
        int topMargin = (int) getResources().getDimension(R.dimen.top_bar_margin_bottom);
        // Top padding offsets the first row, and with clipToPadding off the rows still draw inside
        // that padding while scrolling.
        list.setPadding(0, topMargin, 0, 0);

        list.setClipChildren(false);
        list.setClipToPadding(false);

        ColorMatrix colorMatrix = new ColorMatrix();
        // Zero saturation makes the matrix a grayscale conversion, which is applied to removed
        // goods.
        colorMatrix.setSaturation(0);

        grayFilter = new ColorMatrixColorFilter(colorMatrix);

        DisplayMetrics metrics = getResources().getDisplayMetrics();

        // The banner spans the screen width minus 16 dp at a 3.6 to 1 ratio. On a 1080-pixel
        // screen at density 3 that is 1080 - 48 = 1032 px wide and 1032 / 3.6 = 286 px high after
        // truncation.
        imageWidth = (int) (metrics.widthPixels - 16 * metrics.density);
        imageHeight = (int) (imageWidth / 3.6f);
    }

    @Override
    protected void onDataLoaded(Object data) {
    }

    @Override
    protected PageInfo parseResult(Object data) {
        PageInfo result = null;

        if (data != null) {
            GoodsListResult myData = (GoodsListResult) data;
            result = new PageInfo();
            result.count = myData.code;
            result.selected = (myData.hasNext == 1);

            if (myData.code == 0 && myData.goods != null) {

                // 更新最后一条更新通知的数据

                SettingsPrefs.getInstance().setLastMangaUpdateNotifyData(getContext(), String.valueOf(myData.lastId));

                result.rank = myData.goods.length;

                Collections.addAll(this.goods, myData.goods);

                adapter.notifyDataSetChanged();
            }
        }

        return result;
    }

    @Override
    protected Object requestPage(int page) {
        // Requests pages of 20 for clsId, so setClsId has to be called before loading begins.
        return new ApiClient().getGoodsList(clsId, page, 20);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
        // Out-of-range positions are ignored, and nothing is reported when no listener is set.
        if (goods != null && position >= 0 && position < goods.size()) {
            GoodsItem item = goods.get(position);

            if (goodsClickListener != null)
                goodsClickListener.onGoodsClick(item);
        }
    }

    public void setClsId(int classId) {
        clsId = classId;
    }

    public void setGoodsListListener(OnGoodsClickListener l) {
        goodsClickListener = l;
    }
}

/*
 * Lists goods for one class id in a two-column grid: a vertical LinearLayoutManager lays out rows,
 * and each RecyclerView row holds two item cells. The requestData and appendData overrides handle
 * paging: requestData fetches a page of 20 items through ApiClient and wraps it in a ResultHolder,
 * and appendData merges that page into goods and refreshes the adapter. A tap on either cell
 * reaches onClick, which finds the item by the list index stored in the cell's tag. The item is
 * then passed to the hosting activity if it implements GoodsClickListener.
 */
package cn.elvetro.manga.md.fragment;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.elvetro.manga.logic.ApiClient;
import cn.elvetro.manga.logic.GoodsListResult;
import cn.elvetro.manga.logic.SettingsPrefs;
import cn.elvetro.manga.logic.GoodsItem;
import cn.elvetro.manga.md.model.ResultHolder;
import cn.elvetro.wbk.ui.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FragmentGoodsGrid extends FragmentRecyclerView implements View.OnClickListener{
  /**
   * Implemented by the hosting activity to receive the tapped item; it is picked up in onAttach.
   */
  public interface GoodsClickListener {
    void onGoodsClick(GoodsItem info);
  }

  private class GoodsAdapter extends RecyclerView.Adapter {
    @Override
    public int getItemCount() {
      // Rounds up to whole rows: 5 goods make 3 rows, and 0 goods make 0 rows.
      return (goods.size() + 1) / 2;
    }

    /**
     * Builds one row layout with two cell holders; the first_item and second_item ids here are the
     * ids that onClick switches on.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                 int viewType) {
      LayoutInflater inflater = getActivity().getLayoutInflater();
      View itemRow = inflater.inflate(R.layout.item_physical_goods_row, parent, false);
      View firstViewRoot = itemRow.findViewById(R.id.first_item);
      View secondViewRoot = itemRow.findViewById(R.id.second_item);
      GoodsRowHolder rowHolder = new GoodsRowHolder(itemRow);
      rowHolder.firstItem = createItemHolder(firstViewRoot);
      rowHolder.secondItem = createItemHolder(secondViewRoot);
      return rowHolder;
    }

    private GoodsItemHolder createItemHolder(View root) {
      GoodsItemHolder holder = new GoodsItemHolder(root);
      holder.image = (ImageView) root.findViewById(R.id.banner);
      holder.name = (TextView) root.findViewById(R.id.name);
      holder.price = (TextView) root.findViewById(R.id.price);
      return holder;
    }

    /**
     * The tag holds the index into goods, so a click resolves to an item no matter which row is
     * recycled.
     */
    private void bindItem(GoodsItemHolder holder, int posInList) {
      GoodsItem info = goods.get(posInList);
      holder.itemView.setOnClickListener(FragmentGoodsGrid.this);
      holder.itemView.setTag(posInList);
      if (!TextUtils.isEmpty(info.imageUrl)) {
        holder.image.setImageURI(Uri.parse(info.imageUrl));
      } else {
        // Clearing the image stops a recycled cell from showing the previous item's picture.
        holder.image.setImageDrawable(null);
      }

      holder.name.setText(info.title);
      holder.price.setText(info.text);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder,
                                  int position) {
      // Row r shows items 2r and 2r+1; for example, row 2 shows items 4 and 5.
      int posInList = position * 2;
      GoodsRowHolder rowHolder = (GoodsRowHolder) holder;
      bindItem(rowHolder.firstItem, posInList);
      // With an odd count, the last row's second cell is INVISIBLE rather than GONE, so it keeps
      // its space and the first cell's width does not change. For example, with 5 goods row 2 has
      // posInList 4, and 5 >= 5 hides the second cell.
      if ((posInList + 1) >= goods.size()) {
        rowHolder.secondItem.itemView.setVisibility(View.INVISIBLE);
      } else {
        rowHolder.secondItem.itemView.setVisibility(View.VISIBLE);
        bindItem(rowHolder.secondItem, posInList + 1);
      }
    }
  }

  private class GoodsRowHolder extends RecyclerView.ViewHolder {
    public GoodsItemHolder firstItem;
    public GoodsItemHolder secondItem;
    public GoodsRowHolder(View itemView) {
      super(itemView);
    }
  }

  private class GoodsItemHolder extends RecyclerView.ViewHolder {
    public ImageView image;
    public TextView name;
    public TextView price;

    public GoodsItemHolder(View itemView) {
      super(itemView);
    }
  }

  /**
   * Class id read from the arguments and sent with each list request.
   */
  private int clsId;
  private List<GoodsItem> goods = new ArrayList<>();
  private RecyclerView.Adapter adapter;
  private LinearLayoutManager layoutManager;
  private GoodsClickListener listener;
  /**
   * Only clsId is read back in this class, in onCreate.
   */
  public static FragmentGoodsGrid newInstance(int clsId, boolean refreshable, int loadingMode,
                                              boolean removePaddingWhenEmpty) {
    FragmentGoodsGrid f = new FragmentGoodsGrid();
    Bundle b = new Bundle();
    b.putInt("key_clsid", clsId);
    b.putBoolean("swipe_to_refresh", refreshable);
    b.putInt("loading_type", loadingMode);
    b.putBoolean("show_error_box", removePaddingWhenEmpty);
    f.setArguments(b);
    return f;
  }

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    if (activity instanceof GoodsClickListener) {
      listener = (GoodsClickListener) activity;
    }
  }

  @Override
  public void onClick(View view) {
    int id = view.getId();
    switch (id)
    {
      case R.id.first_item:
      case R.id.second_item:
        // The Integer tag set in bindItem is unboxed to an index into goods.
        int posInList = (int) view.getTag();
        if (listener != null)
          listener.onGoodsClick(goods.get(posInList));
        break;
      default:
        break;
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Bundle args = getArguments();
    if (args != null) {
      clsId = args.getInt("key_clsid");
    }
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
  }

  @Override
  protected void appendData(ResultHolder result, boolean firstPage) {
    // A null result or null data leaves the list untouched. A first page clears the list before
    // adding, so a refresh replaces the old items instead of appending to them.
    if (result != null && result.data != null) {
      if (firstPage) {
        goods.clear();
      }
      GoodsListResult gdResult = (GoodsListResult) result.data;
      // The page's lastId is stored in the settings each time a page is appended.
      SettingsPrefs.getInstance().setGoodsLastOpenTime(getActivity(), gdResult.lastId);
      Collections.addAll(goods, gdResult.goods);
      adapter.notifyDataSetChanged();
    }
  }

  @Override
  protected ResultHolder requestData(int pageIndex) {
    ApiClient client = new ApiClient();
    // Requests pages of 20 items for this class id.
    GoodsListResult result = client.getGoodsList(clsId, pageIndex, 20);
    // Stays null when the client returns no result.
    ResultHolder resultHolder = null;
    if (result != null) {
      resultHolder = new ResultHolder();
      resultHolder.code = result.code;
      // hasMore is true only when the server sends hasNext equal to 1.
      resultHolder.hasMore = (result.hasNext == 1);
      resultHolder.data = result;
    }
    return resultHolder;
  }


  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    layoutManager = new LinearLayoutManager(getActivity());
    adapter = new GoodsAdapter();
    recyclerView.setAdapter(adapter);
    recyclerView.setLayoutManager(layoutManager);
  }

  /**
   * Returns the last visible adapter position, which is a row index, not an index into goods; it
   * is -1 when nothing is visible.
   */
  @Override
  protected int getPreloadCount() {
    return layoutManager.findLastVisibleItemPosition();
  }
}

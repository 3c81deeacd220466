package cn.elvetro.manga.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * A tab of comic-show goods: the list of the goods class given by the "clsid" argument. Taps go to
 * the host activity when it implements ViewComicGoodsList.OnGoodsClickListener.
 */
public class GoodsListFragment extends Fragment {
	private ViewComicGoodsList listView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		listView = new ViewComicGoodsList(getActivity());
		listView.setClsId(getArguments() != null ? getArguments().getInt("clsid", 0) : 0);
		if (getActivity() instanceof ViewComicGoodsList.OnGoodsClickListener) {
			listView.setGoodsListListener((ViewComicGoodsList.OnGoodsClickListener) getActivity());
		}
		listView.initList(null);
		listView.refresh();
		return listView;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if (listView != null) {
			listView.release();
			listView = null;
		}
	}
}

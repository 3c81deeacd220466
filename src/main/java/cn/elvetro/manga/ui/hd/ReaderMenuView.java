/*
 * Reader menu for the HD screens that keeps all of ReaderMenuFull's behaviour and only supplies HD
 * layouts for the menu, its buttons and the top-bar buttons.
 */
package cn.elvetro.manga.ui.hd;

import android.content.Context;

import cn.elvetro.manga.ui.R;
import cn.elvetro.manga.ui.ReaderMenuFull;

public class ReaderMenuView extends ReaderMenuFull {

	public ReaderMenuView(Context context) {
		super(context);
	}

	@Override
	protected int getMenuBtnLayout() {
		return R.layout.hd_item_reader_menu_btn;
	}

	@Override
	protected int getTopBarBtnLayout() {
		return R.layout.hd_item_reader_menu_top_btn;
	}

	@Override
	protected int getMenuLayout()
	{
		return R.layout.hd_view_reader_menu;
	}
}

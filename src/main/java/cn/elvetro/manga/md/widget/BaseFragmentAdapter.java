/*
 * Base for fragment pager adapters that tag each fragment as "fragment:" plus its position, for
 * example "fragment:2".
 */
package cn.elvetro.manga.md.widget;

import android.support.v4.app.FragmentManager;

import cn.elvetro.manga.md.download.BaseFragmentPagerAdapter;

public abstract class BaseFragmentAdapter extends BaseFragmentPagerAdapter {

    public BaseFragmentAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public String getFragmentTag(int position) {
        return "fragment:" + position;
    }
}

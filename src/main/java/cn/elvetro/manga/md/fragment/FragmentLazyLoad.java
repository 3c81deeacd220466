/*
 * Delays loadData until the fragment has both a created activity and a user-visible hint, as for
 * pages in a ViewPager. Both events call tryLoad, so whichever comes second triggers the load.
 * Data loads once unless loadDataIfReady(true) forces a reload.
 */
package cn.elvetro.manga.md.fragment;

import android.os.Bundle;

import cn.elvetro.manga.ui.BukaBaseSupportFragment;

public abstract class FragmentLazyLoad extends BukaBaseSupportFragment {
  protected boolean attached;
  protected boolean visibleToUser;
  protected boolean dataLoaded;

  public abstract void loadData();

  /**
   * dataOnly true skips the already-loaded check but still needs both flags; the result tells
   * whether loadData ran.
   */
  public boolean loadDataIfReady(boolean dataOnly) {
    boolean loaded = false;
    if (visibleToUser && attached && (!dataLoaded || dataOnly)) {
      loadData();
      loaded = true;
      dataLoaded = true;
    }
    return loaded;
  }

  public boolean tryLoad() {
    return loadDataIfReady(false);
  }

  public boolean isDataLoaded() {
    return dataLoaded;
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    attached = true;
    tryLoad();
  }

  @Override
  public void setUserVisibleHint(boolean isVisibleToUser) {
    super.setUserVisibleHint(isVisibleToUser);
    visibleToUser = isVisibleToUser;
    tryLoad();
  }
}

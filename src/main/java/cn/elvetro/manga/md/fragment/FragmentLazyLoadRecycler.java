/*
 * Adds scroll-state tracking to FragmentLoadRecycler. A listener attached in onViewCreated keeps
 * scrolling true while the list is dragged or settling. Each time the list returns to idle, the
 * listener clears the flag and calls onScrollIdle.
 */
package cn.elvetro.manga.md.fragment;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;

abstract public class FragmentLazyLoadRecycler extends FragmentLoadRecycler {
  private class ScrollStateListener extends RecyclerView.OnScrollListener {
    @Override
    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
      switch (newState)
      {
        case RecyclerView.SCROLL_STATE_IDLE:
          scrolling = false;
          onScrollIdle();
          break;
        case RecyclerView.SCROLL_STATE_DRAGGING:
        case RecyclerView.SCROLL_STATE_SETTLING:
          scrolling = true;
          break;
      }
    }
  }

  private RecyclerView.OnScrollListener scrollListener = new ScrollStateListener();
  protected boolean scrolling = false;

  /**
   * Called from the RecyclerView scroll callback each time scrolling stops, after scrolling has
   * been set to false.
   */
  protected abstract void onScrollIdle();

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    // recyclerView comes from the superclass, so the listener can only be attached after
    // super.onViewCreated.
    recyclerView.addOnScrollListener(scrollListener);
  }
}

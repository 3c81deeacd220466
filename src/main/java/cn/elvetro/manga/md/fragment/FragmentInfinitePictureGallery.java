/*
 * A banner-style pager that loops by treating the first and last pages as wrap pages. When a
 * scroll comes to rest on page 0 or the last page, it jumps without animation to the matching
 * inner page. An optional auto-scroll moves forward one page every intervalMillis through a
 * Handler and an AutoScrollTask that reposts itself. A user drag stops the auto-scroll, and the
 * end of that drag restarts it. Clicks are mapped back to a picture index by toRealPosition and
 * reported to the host activity if it implements PictureClickListener.
 */
package cn.elvetro.manga.md.fragment;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import cn.elvetro.manga.ui.BukaBaseSupportFragment;
import cn.elvetro.wbk.ui.R;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;
import java.util.List;

public class FragmentInfinitePictureGallery extends BukaBaseSupportFragment {
  public interface PictureClickListener {
    void onPictureClick(int position, String url);
  }

  /**
   * Pages in pager order, wrap pages included: element 0 stands for element count-2, and the last
   * element stands for element 1.
   */
  private List<String> pictures = new ArrayList<>();
  private boolean autoStart = false;
  private int intervalMillis = 5000;
  private boolean autoPlayEnabled = false;
  /**
   * Set only on a user drag, so only the end of a drag restarts auto-scroll; animated auto-scroll
   * moves never do.
   */
  private boolean dragging = false;
  /**
   * Keeps start and stop idempotent, so the task is never posted twice.
   */
  private boolean autoPlaying = false;
  private PictureAdapter adapter;
  private PictureClickListener clickListener;
  private PageChangeListener pageChangeListener = new PageChangeListener();
  private ViewPager pager;
  private Handler handler;
  private Runnable autoScrollTask;
  private View rootView;

  class PageChangeListener implements ViewPager.OnPageChangeListener {
    @Override
    public void onPageScrollStateChanged(int state) {
      switch (state) {
        case ViewPager.SCROLL_STATE_DRAGGING:
          dragging = true;
          stopAutoScroll();
          break;
        case ViewPager.SCROLL_STATE_IDLE:
        case ViewPager.SCROLL_STATE_SETTLING:
          if (dragging) {
            dragging = false;
            startAutoScroll();
          }
          break;
      }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
      // An offset under 1 px means the page is at rest, so a jump now is not visible.
      if (Math.abs(positionOffsetPixels) < 1) {
        int currentItem = pager.getCurrentItem();
        int pictureCount = getPictureCount();
        int realPosition = currentItem;
        // With 5 pages (0..4), resting on page 0 jumps to 3 and resting on page 4 jumps to 1. The
        // range check skips tiny lists: with 1 page, 0 maps to -1 and no jump happens.
        if (currentItem == 0) {
          realPosition = pictureCount - 2;
        } else if (currentItem == (pictureCount - 1)) {
          realPosition = 1;
        }

        if (realPosition != currentItem) {
          if ((realPosition >= 0) && (realPosition < pictureCount)) {
            pager.setCurrentItem(realPosition, false);
          }
        }
      }
    }

    @Override
    public void onPageSelected(int position) {
    }
  }

  /**
   * Advances one page with animation and reposts itself; once onDestroy sets handler to null, the
   * chain stops.
   */
  class AutoScrollTask implements Runnable {
    @Override
    public void run() {
      pager.setCurrentItem(pager.getCurrentItem() + 1, true);
      if (handler != null) {
        handler.postDelayed(autoScrollTask, intervalMillis);
      }
    }
  }

  private int getPictureCount() {
    return pictures.size();
  }

  /**
   * Maps a page to a picture index; with 5 pages, page 0 becomes 3 and then 2, page 1 becomes 0,
   * page 3 becomes 2, and page 4 becomes 1 and then 0. A single page always maps to 0.
   */
  private int toRealPosition(int position) {
    int count = getPictureCount();
    int realPosition;
    if (count == 1) {
      realPosition = 0;
    } else {
      int realPos = position;
      if (position == 0) {
        realPos = count - 2;
      } else if (position == (count - 1)) {
        realPos = 1;
      }
      realPosition = realPos - 1;
    }
    return realPosition;
  }

  class PictureAdapter extends PagerAdapter {

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
      container.removeView((View) object);
    }

    @Override
    public int getCount() {
      return getPictureCount();
    }

    @Override
    public int getItemPosition(Object object) {
      // POSITION_NONE makes the pager rebuild every page after a data change instead of keeping
      // stale views.
      return POSITION_NONE;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
      ImageView pictureView = createPictureView(position);
      container.addView(pictureView);
      return pictureView;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
      return view == object;
    }
  }

  /**
   * An empty URL leaves the view without an image, but a click still reports the position and the
   * empty URL.
   */
  private ImageView createPictureView(final int positionOfPage) {
    final SimpleDraweeView simpleDraweeView = new SimpleDraweeView(getActivity());
    simpleDraweeView.setLayoutParams(new ViewGroup.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    simpleDraweeView.setScaleType(ImageView.ScaleType.CENTER_CROP);

    final String url = pictures.get(positionOfPage);
    if (!TextUtils.isEmpty(url)) {
      simpleDraweeView.setImageURI(Uri.parse(url));
    }

    simpleDraweeView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        if (clickListener != null) {
          clickListener.onPictureClick(toRealPosition(positionOfPage), url);
        }
      }
    });

    return simpleDraweeView;
  }

  /**
   * Relies on the handler created in onCreate, so it must not run before onCreate or after
   * onDestroy.
   */
  public void startAutoScroll() {
    if (autoPlayEnabled && !autoPlaying) {
      autoPlaying = true;
      handler.postDelayed(autoScrollTask, intervalMillis);
    }
  }

  public void stopAutoScroll() {
    if (autoPlaying) {
      autoPlaying = false;
      handler.removeCallbacks(autoScrollTask);
    }
  }

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    if (activity instanceof PictureClickListener) {
      clickListener = (PictureClickListener) activity;
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    handler = new Handler();
    autoScrollTask = new AutoScrollTask();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_infinite_picture_gallery, container, false);
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // After this, pictures is null; nothing may touch the list once the fragment is destroyed.
    pictures.clear();
    pictures = null;
    if (handler != null && autoScrollTask != null) {
      handler.removeCallbacks(autoScrollTask);
    }
    handler = null;
    autoScrollTask = null;
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    // Detaches the listener so a retained pager no longer calls back into this fragment after its
    // view is gone.
    pager.removeOnPageChangeListener(pageChangeListener);
  }

  @Override
  public void onDetach() {
    super.onDetach();
    clickListener = null;
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    rootView = view;
    pager = (ViewPager) view.findViewById(R.id.pic_view_pager);
    adapter = new PictureAdapter();
    pager.setAdapter(adapter);
    pager.addOnPageChangeListener(pageChangeListener);
    if (autoStart) {
      startAutoScroll();
    }
  }
}

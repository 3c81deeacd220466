/*
 * Shows recommended panel items as an auto-advancing banner pager that wraps around, with a title
 * and subtitle that fade from page to page. setData copies the items. updateTitles then pads the
 * list with a copy of the last item in front and the first item at the end, so the pager can wrap.
 * PageChangeListener jumps from those copies to the matching real page without animation.
 * AutoScrollTask moves one page every 5000 ms through the shared Handler, and touches pause and
 * resume it. init must run after the children are inflated and before setData, because
 * updateTitles uses the pager and text views that init looks up.
 */
package cn.elvetro.manga.ui;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.elvetro.manga.R;
import cn.elvetro.manga.logic.PanelResponse.PanelItem;
import cn.elvetro.manga.util.DisplayUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ViewRecomListHeader extends RelativeLayout {
	
	/**
	 * Receives the tapped item. It is set through setRecomListHeaderListener, and taps are ignored
	 * while it is null.
	 */
	public interface RecomListHeaderListener {
		public void onHeaderClick(PanelItem item);
	}
	
	/**
	 * Once more than one item is set, this holds a padded copy of the data: for A,B,C it holds
	 * C,A,B,C,A, so pager positions 0 and size-1 are wrap copies.
	 */
	private ArrayList<PanelItem> items = new ArrayList<PanelItem>();
	private HeaderPagerAdapter adapter = new HeaderPagerAdapter();
	private ViewPager viewPager;
	
	private TextView firstText,secondText;
	private Animation fadeInAnim,fadeOutAnim;

	/**
	 * Keeps scrollTask from being posted twice; startAutoScroll and stopAutoScroll change it
	 * together with the Handler queue.
	 */
	private boolean autoScrolling = false;
	/**
	 * Only ACTION_DOWN sets it, so UP or CANCEL restart scrolling only after a press this view has
	 * seen.
	 */
	private boolean touching = false;
	private Handler handler = new Handler();
	
	private ItemClickListener clickListener = new ItemClickListener();
	private RecomListHeaderListener listener;

	public ViewRecomListHeader(Context context) {
		super(context);
	}

	public ViewRecomListHeader(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ViewRecomListHeader(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	/**
	 * 构造列表第position项的View
	 * @param parent
	 * @param position
	 * @return 列表第position项的View
	 */
	private View createItemView(ViewGroup parent, int position) {
		View view = null;
		// An out-of-range position or a null item gives null.
		if (position >= 0 && position < items.size()) {
			PanelItem item = items.get(position);
			if (item != null) {
				LayoutInflater inflater = LayoutInflater.from(getContext());
				view = inflater.inflate(R.layout.item_recom_list_header, parent, false);
				view.setTag(Integer.valueOf(position));
				
				ImageView image = (ImageView)view.findViewById(R.id.image);
				Button btn = (Button)view.findViewById(R.id.button);
				int width = DisplayUtil.getScreenWidth(getContext());
				// Keeps the item's aspect ratio at full screen width: a 640x320 item on a
				// 1080-pixel-wide screen gets 1080 * 0.5 = 540 pixels. The float cast keeps
				// integer division from rounding the ratio down to a whole number.
				int height = (int) (width * ((float)item.height / item.width));
		        
			    LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, height);
			    image.setLayoutParams(layoutParams);
			    image.setImageURI(Uri.parse(item.logoUrl));
		        
			    // The button has the image's size and lies over it as the tap target. Its tag is
			    // the padded-list position that ItemClickListener reads, and a wrap copy at that
			    // position is the same item object.
			    btn.setLayoutParams(layoutParams);
			    btn.setTag(Integer.valueOf(position));
			    btn.setOnClickListener(clickListener);
			}
		}
		return view;
	}
	
	private void updateTitles() {
		if ( items.size() > 0 ) {
			firstText.setText(items.get(0).title);
			secondText.setText(items.get(0).text);
			if ( items.size() > 1 ) {
				// After the insert, index 0 holds the last item and index 1 holds the original
				// first item, which is then appended: C,A,B becomes C,A,B,C,A.
				items.add(0, items.get(items.size() - 1));
				items.add(items.get(1));
				adapter.notifyDataSetChanged();
				
				//先跳转到第二页，这样向前翻页翻到尾部之前还能翻到头部
				viewPager.setCurrentItem(1, false);//设置当前项
				// Auto-scroll starts only with two or more items, so a single item never scrolls.
				startAutoScroll();
			}
		} else {
			firstText.setText("");
			secondText.setText("");
		}
		adapter.notifyDataSetChanged();
		// With five padded pages the pager keeps four off screen, so every page stays built and
		// the wrap jumps need no new inflation.
		viewPager.setOffscreenPageLimit(items.size() - 1);
	}
	
	public void init() {
		// Returns early in the layout editor preview, which leaves the pager without an adapter.
		if (isInEditMode()) return;
		
		fadeInAnim = new AlphaAnimation(0f, 1f);
		fadeInAnim.setDuration(150);
		fadeOutAnim = new AlphaAnimation(1f, 0f);
		fadeOutAnim.setDuration(150);
		
		viewPager = (ViewPager)findViewById(R.id.view_pager);
		viewPager.setAdapter(adapter);
		viewPager.setOnPageChangeListener(new PageChangeListener());
		
		firstText = (TextView)findViewById(R.id.firstText);
		secondText = (TextView)findViewById(R.id.secondText);
		// Titles change in two steps. When the fade-out ends, the text is read from the pager's
		// current item at that moment and faded back in, so a page that changed during the fade
		// still shows the right text.
		fadeOutAnim.setAnimationListener(new Animation.AnimationListener(){

			@Override
			public void onAnimationEnd(Animation animation) {
				if (viewPager != null) {
					int position = viewPager.getCurrentItem();
					if (items != null
							&& position >= 0 && position < items.size()) {
						PanelItem item = items.get(position);
						if (item != null && firstText != null && secondText != null) {
							firstText.setText(item.title);
							secondText.setText(item.text);
							
							if (fadeInAnim != null) {
								firstText.startAnimation(fadeInAnim);
								secondText.startAnimation(fadeInAnim);
							}
						}
					}
				}
			}

			@Override
			public void onAnimationRepeat(Animation animation) {}

			@Override
			public void onAnimationStart(Animation animation) {}
			
		});
	}
	
	/**
	 * Starts only the fade-out; the listener set in init supplies the new text from the current
	 * page, so the arguments only serve to check whether the shown text differs. With one item
	 * nothing animates.
	 */
	public void animateTitleChange(String title, String text) {
		String firstTextStr = firstText.getText().toString();
		String secondTextStr = secondText.getText().toString();
		
		if (!title.equals(firstTextStr) || !text.equals(secondTextStr)) {
			if (fadeOutAnim != null && items.size()>1) {
				firstText.startAnimation(fadeOutAnim);
				secondText.startAnimation(fadeOutAnim);
			}
		}
	}
	
	public void startAutoScroll() {
		if (!autoScrolling) {
			autoScrolling = true;
			// The first page turn comes 5000 ms after this call; AutoScrollTask then posts itself
			// again at the same interval.
			handler.postDelayed(scrollTask, 5000);
		}
	}
	
	public void stopAutoScroll() {
		if (autoScrolling) {
			autoScrolling = false;
			handler.removeCallbacks(scrollTask);
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN: {
			touching = true;
			stopAutoScroll();//发现用户的单点触摸，停止自动滚动
		}
			break;
		case MotionEvent.ACTION_CANCEL:
		// CANCEL is treated like UP, so scrolling resumes however the press ends.
		case MotionEvent.ACTION_UP: {
			if (touching) {
				touching = false;
				startAutoScroll();
			}
		}
		}

		// The event is always passed on, so the pager still gets the swipe that paused scrolling.
		return super.dispatchTouchEvent(ev);
	}
	
	/**
	 * 自动滚动动画，这个Runnable对象是在ui thread中运行的
	 */
	private Runnable scrollTask = new AutoScrollTask();
	
	/**
	 * Null is ignored and keeps the current items. Any other array replaces them, including an
	 * empty one, which blanks the titles.
	 */
	public void setData(PanelItem[] data) {
		if (data != null) {
			items.clear();
			Collections.addAll(items, data);
			updateTitles();
		}
	}
	
	public void setData(List<PanelItem> data) {
		if (data != null) {
			items.clear();
			items.addAll(data);
			updateTitles();
		}
	}
	
	/**
	 * Each page is built fresh from the padded list by createItemView and removed on destroy; the
	 * page view itself is the key object.
	 */
	class HeaderPagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return items.size();
		}
		@Override
		public boolean isViewFromObject(View view, Object obj) {
			return view == obj;
		}
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View view = createItemView(container, position);
			container.addView(view, 0);
			return view;
		}
	}
	
	class AutoScrollTask implements Runnable {

		@Override
		public void run() {
			int position = viewPager.getCurrentItem() + 1;
			// Past the end it goes back to position 1, the first real item, not to the wrap copy
			// at 0.
			if (position >= items.size()) {
				position = 1;
			}
		
			viewPager.setCurrentItem(position, true);
			// Posting again from inside the task keeps the cycle going until stopAutoScroll
			// removes the pending callback.
			handler.postDelayed(scrollTask, 5000);
		}
		
	};
	
	class PageChangeListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrollStateChanged(int state) {
		}

		@Override
		public void onPageScrolled(int position, float positionOffset,
				int positionOffsetPixels) {
			if (Math.abs(positionOffsetPixels) < 1) {//翻页动画完成时，对position做相应的调整
				int item = position;
				// A page that settles on a wrap copy is swapped for its real twin: with C,A,B,C,A,
				// position 0 goes to 3 and position 4 goes to 1. Both pages look the same, so the
				// jump without animation is not visible.
				if (position == 0) {
					item = items.size() - 2;
				} else if (position == items.size()-1) {
					item = 1;
				}
				
				if (item != position 
						&& item >= 0 && item < items.size()) {//对position进行了调整
					viewPager.setCurrentItem(item, false);//设置当前项
				} else if (position >= 0 && position < items.size()) {//未对位置进行调整
					PanelItem item1 = items.get(position);
					if (item1 != null) {
						animateTitleChange(item1.title, item1.text);
					}
				}
			}
		}

		@Override
		public void onPageSelected(int position) {}
		
	}
	
	class ItemClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			switch(v.getId()) {
			case R.id.button: {
				Object tag = v.getTag();
				if (tag != null && tag instanceof Integer) {
					int position = ((Integer)tag).intValue();
					// The position indexes the padded list, where both copies hold the same item
					// object.
					if (position >= 0 && position < items.size()) {
						PanelItem item = items.get(position);
						if (listener != null && item != null) {
							listener.onHeaderClick(item);
						}
					}
				}
			}break;
			}
		}
		
	}

	public void setRecomListHeaderListener(RecomListHeaderListener listener) {
		this.listener = listener;
	}
}

/*
 * Shows a manga chapter as one continuous vertical strip of pages, each placed below the previous
 * one with a gap and sized from its slice's aspect ratio. The scroll position is the current page
 * number plus the screen y of that page's top; clampPosition keeps these in range, and layoutPages
 * turns them into a window of hosted child views. A gesture detector and a pinch detector drive
 * scrollBy, zoomAt and two frame animators for flings, part-by-part steps and zoom. Loaded pages
 * arrive through onPageLoaded and are posted to a Handler, whose applyPic corrects the offset and
 * stores them in a locked cache trimmed to the visible window.
 */
package cn.elvetro.common.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.SparseArray;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;

import cn.elvetro.manga.logic.LinkLauncher;
import cn.elvetro.manga.logic.ReaderTypes;
import cn.elvetro.manga.util.IntPoint;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

// 漫画页面视图
// 主要工作：
// 1. 漫画按照分页图片的位置信息合并成连续的图片
// 2. 根据触摸情况响应拖动，翻页
public class MangaPageView extends ViewGroup implements ReaderTypes.PageCallback {
		////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // 	滚动曲线
	
    private interface ScrollCurve {
    		/**
    		 * Offsets are in pixels from where the motion started, sampled at x seconds after it
    		 * began; ScrollAnimator moves by the difference between successive samples.
    		 */
    		public int offsetX(float x);
    		public int offsetY(float x);
    		public boolean isFinished(float x);
    }
    
    // 匀减速运动曲线
    static class LinearFlingCurve implements ScrollCurve {
    		/**
    		 * Starting velocity per axis in pixels per second, set through setVelocity.
    		 */
    		private int mVelX = 0;
		private int mVelY = 0;

    		/**
    		 * Divides the overall speed to give the run time in seconds: with 3000 and a speed of
    		 * 6000 px/s the curve lasts 2 s.
    		 */
    		private int duration = 3000;
    		
    		public LinearFlingCurve(int lastMillis) {
    			duration = lastMillis;
    		}
    		
    		public boolean isFinished(float x) {
    			return x > mDuration;
    		}
    		
    		/**
    		 * Constant deceleration, v·t + a·t²/2; the acceleration opposes the velocity and
    		 * cancels it exactly at mDuration, so the offset is largest where the curve ends.
    		 */
    		public int offsetX(float x) {
    			return (int)(mVelX * x + mAccelX * x * x / 2.0f);
    		}
    		
    		public int offsetY(float x) {
			return (int)(mVelY * x + mAccelY * x * x / 2.0f);
    		}
    		
    		private int mAccelX = 0;
		private int mAccelY = 0;

    		private float mDuration = 0.0f;
    		/**
    		 * Example: velocity (0, -6000) with 3000 gives mDuration 2 s and mAccelY 3000, so
    		 * offsetY ends at -12000 + 6000 = -6000 px.
    		 */
    		public void setVelocity(int velx, int vely) {
    			mVelX = velx;
    			mVelY = vely;
    			
			float v = (float)Math.sqrt(velx * velx + vely * vely);			
			mDuration = v / duration;
			
    			mAccelX = (int) (-velx / mDuration);
    			mAccelY = (int) (-vely / mDuration);
    		}
    }
    
    // 先加速后减速的运动曲线
    static class EaseFlingCurve implements ScrollCurve {
		/**
		 * Scales the run time, which is 2·sqrt(speed / range); a larger range makes the same
		 * distance finish sooner.
		 */
		private int mDecayRange = 18000;
		/**
		 * Smallest offset in pixels during the accelerating half, so the first frames always move
		 * the content.
		 */
		private int mMinStep = 4;
		
    		public void setDecayRange(int range) {
			mDecayRange = range;
		}

    		private int mVelX = 0;
    		private int mVelY = 0;

    		private int mAccelX = 0;
    		private int mAccelY = 0;
    		private float mDuration = 0.0f;
    		
    		/**
    		 * Here the velocity is the total distance: the acceleration is vel / (T/2)², so the
    		 * offset reaches vel/2 at the midpoint and vel at the end. Example: velY -800 with
    		 * range 18000 gives T ≈ 0.42 s and mAccelY ≈ -18000.
    		 */
    		public void setVelocity(int velx, int vely) {
    			mVelX = velx;
    			mVelY = vely;
    			
			float v = (float) Math.sqrt(Math.sqrt(velx * velx + vely * vely) / mDecayRange);
    			
    			mDuration = v * 2.0f;
    			
			mAccelX = (int) (velx / (mDuration / 2 * (mDuration / 2)));
			mAccelY = (int) (vely / (mDuration / 2 * (mDuration / 2)));
    		}
    		
    		public boolean isFinished(float x) {
    			return x > mDuration;
    		}
    		
    		/**
    		 * The first half accelerates from rest with a·t²/2; the second half starts at the
    		 * midpoint speed a·T/2 and decelerates at the same rate, so the motion is symmetric
    		 * around T/2.
    		 */
    		public int offsetX(float x) {
			float offset = 0.f;
        		if (x < mDuration / 2) {
				offset = mAccelX * x * x / 2.0f;
				if (offset > 0 && offset < mMinStep) {
					offset = mMinStep;
				}
				if (offset < 0 && offset > -mMinStep) {
					offset = -mMinStep;
				}
			} else {
			x = x - mDuration / 2;
    			offset = mVelX / 2 + mAccelX * (mDuration / 2) * x - x * (mAccelX * x) / 2.0f;
				// Caps the offset at mVelX so the curve never travels past the requested distance.
				if ((offset > 0 && offset > mVelX) || (offset < 0 && offset < mVelX)) {
					offset = mVelX;
				}
			}
			return (int) offset;
    		}
    		
    		/**
    		 * Same piecewise curve as offsetX on the vertical axis; step scrolling uses only this
    		 * axis because ScrollAnimator passes zero horizontal velocity.
    		 */
    		public int offsetY(float x) {
			float offset = 0.f;
        		if (x < mDuration / 2) {
				offset = mAccelY * x * x / 2.0f;
				if (offset > 0 && offset < mMinStep) {
					offset = mMinStep;
				}
				if (offset < 0 && offset > -mMinStep) {
					offset = -mMinStep;
				}
			} else {
			x = x - mDuration / 2;
    			offset = mVelY / 2 + mAccelY * (mDuration / 2) * x - x * (mAccelY * x) / 2.0f;
				if ((offset > 0 && offset > mVelY) || (offset < 0 && offset < mVelY)) {
					offset = mVelY;
				}
			}
			return (int) offset;
    		}
    		
    		/**
    		 * Taller views get a larger range, e.g. a height of 800 uses 25000, 400 uses 18000 and
    		 * 200 uses 10000; zero keeps the current range. It has to run before setVelocity,
    		 * which computes the run time.
    		 */
    		public void setDecayByHeight(int h) {
    			if (h == 0) {
    				return;
    			}

			if (h >= 640) {
				setDecayRange(25000);
			} else if (h >= 320) {
				setDecayRange(18000);
			} else {
				setDecayRange(10000);
			}
		}
    }
    
    ///////////////////////////////////////////////////////////////////////////////////////////////////////////
    // 	页面显示池
    
    public class PageItemPool {
		/**
		 * Records reused across layouts instead of allocating one per page each time.
		 */
		private List<PageItem> items = new java.util.LinkedList<PageItem>();
       
		/**
		 * Takes the head of the pool, or builds a new record when the pool is empty.
		 */
		public PageItem obtain() {		
			return items.isEmpty() ? new PageItem() : items.remove(0);
		}
		
		/**
		 * release runs before pooling, so the record's view has already gone back to the view
		 * recycler or been removed from this ViewGroup, and a pooled record holds no view.
		 */
		public void recycle(PageItem item) {
			item.release();
			items.add(item);
		}
		
		public void clear() {
			items.clear();
		}
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // 	页面视图（承载页面）
    
    private class ViewRecycler {
    		private Context context;
    		private List<PageItemView> recycled = new LinkedList<PageItemView>();
    		
        		public ViewRecycler(Context context) {
    			this.context = context;
    		}

    		/**
    		 * Detaches the view from this ViewGroup and clears it before pooling; a pooled view
    		 * stays inactive and draws nothing until setPicNo is called again.
    		 */
    		public void recycle(PageItemView view) {
    			detachViewFromParent(view);
    			view.reset();
    			recycled.add(view);
    		}
    		
    		public PageItemView obtain() {
    			return recycled.isEmpty() ? new PageItemView(context) : recycled.remove(0);
    		}
    		
    		public void clear() {
    			recycled.clear();
    		}
    }
    
    // 漫画页面视图
    private class PageItemView extends View {
    		/**
    		 * Loaded page data drawn by this view; null until layoutPages passes in a cached page.
    		 */
    		private ReaderTypes.PageItem picEntry = null;
		/**
		 * Set by setPicNo and cleared by reset; onDraw draws nothing while it is false.
		 */
		private boolean active = false;
    		private int picNo = -1;
		private final Rect bounds = new Rect();

    		public PageItemView(Context context) {
			super(context);
		}
		
		public void reset() {
			picEntry = null;
			active = false;
		}
		
		public void setPicNo(int picNo){
			this.picNo = picNo;
			active = true;
		}
		
		public void setPicEntry(ReaderTypes.PageItem pic) {
			// Compares by reference, so a redraw is posted only when a different entry is
			// assigned.
			boolean notify = this.picEntry != pic;
			this.picEntry = pic;
			if (notify) {
				postInvalidate();
			}
		}
		
		@Override
		protected void onDraw(Canvas canvas) {
			int w = getWidth();
			int h = getHeight();
			if (!active || w == 0 || h == 0) {
				return;
			} 
			bounds.set(0, 0, w, h);
			// With no bitmap the overridable drawPlaceholder fills the bounds; otherwise the pic's
			// source rect is scaled into the whole view, whose height layoutPages took from the
			// page slice.
			if (picEntry == null || picEntry.bitmap == null) { 
				drawPlaceholder(canvas, picNo, bounds, paint);
			} else {		
				canvas.drawBitmap(picEntry.bitmap, picEntry.rect, bounds, paint);
			}  		
		}
    }
    
    // 漫画页面信息
    private class PageItem  {
			public int top; 		 	//其顶部的偏移 
			public int height; 		//高度 
	    		public int picNo; 		//编号 
	    		public View view; 		//承载视图 
	    		/**
	    		 * 0 means view is a PageItemView from viewRecycler; 1 means view is the page's own
	    		 * view from the cached PageItem, laid out at full view width.
	    		 */
	    		public int type; 		//类型 
				
			/**
			 * Returns the view according to type and clears the geometry; picNo and type stay as
			 * they were until the next bind.
			 */
			public void release() {
				if (type == 0) {
					viewRecycler.recycle((PageItemView)view);
				} else {
					removeViewInLayout(view);
				}
				top = 0;
				height = 0;
				view = null;
			}

			public void bind(int picNo, View view, int type) {
				this.picNo = picNo;
				this.view = view;
				this.type = type;
			}
    }
    
    private boolean ignoreTouch = false; 					//是否忽略手势检测 
	/**
	 * Page whose top edge sits at offsetY; together they define the scroll position, and
	 * clampPosition keeps this inside minPicNo..maxPicNo.
	 */
	private int currentPicNo = 0; 							//当前漫画页号 
	/**
	 * Width at which image pages are drawn, equal to the view width when not zoomed; 0 means
	 * unset, and clampPosition and layoutPages then replace it with the view width.
	 */
	private int pageWidth = 0; 								//当前页宽度 
	private int offsetX = 0; 								//水平偏移 
	/**
	 * Screen y of the current page's top; after clampPosition it is never positive.
	 */
	private int offsetY = 0; 								//垂直偏移 
	private int minPicNo = 0; 								//可显示的最小页号 
	/**
	 * With the defaults 0 and -1 the range is empty, so layout, clamping and loading do nothing
	 * until setPageRange gives a range containing currentPicNo.
	 */
	private int maxPicNo = -1; 								//可显示的最大页号 
	private int gap = 10; 									//页间距 
	/**
	 * Set through setTransition; every slice size and load request goes through it.
	 */
	ReaderTypes.PageProvider picProvider = null;		    //漫画页面数据提供器 
	/**
	 * Loaded pages by page number; every access in this class holds the map's own lock.
	 */
	private final SparseArray<ReaderTypes.PageItem> picCache = new SparseArray<ReaderTypes.PageItem>(); 			//分页缓存 
	/**
	 * Shared by every child this view adds.
	 */
	private final ViewGroup.LayoutParams matchParentParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT); 
	/**
	 * After layoutPages, records for consecutive page numbers beginning at currentPicNo, each
	 * holding the child view that shows its page.
	 */
	private final List<PageItem> pageItems = new ArrayList<PageItem>();				 //漫画页面列表，包含承载的页面View 
	private final PageItemPool itemPool = new PageItemPool(); 							//页面信息池 
	private ViewRecycler viewRecycler = null; 						//缓存池
	private GestureDetector gestureDetector = null;				//手势检测器 
	private PanDetector scaleDetector = null; 						//双指操作监测器 
	/**
	 * Created on the thread that constructs the view, so its messages run on that thread.
	 */
	private PageHandler messageHandler = new PageHandler(this); 	//消息处理器 
	/**
	 * Thread that ran init; refresh and refreshOffset act directly only on this thread and post a
	 * message from any other.
	 */
	private Thread uiThread = null;
	
	/**
	 * Set once a move in onInterceptTouchEvent passes touchSlop after a down, cleared on down, up
	 * and cancel.
	 */
	private boolean dragging;
	private int touchSlop;  								//允许活动的最大距离 
	/**
	 * Event time last fed to the detectors from onInterceptTouchEvent, so onTouchEvent does not
	 * feed the same event twice.
	 */
	private long lastEventTime;							//最后一次事件发生的时间 
	private int touchStartX;							//触摸开始坐标 
	private int touchStartY;
	
	/**
	 * Applied to paint in onLayout; the animators turn it off while content moves fast and back on
	 * when they stop.
	 */
	boolean filterBitmap = true;
	private final Paint paint = new Paint(); 					//用于图片过滤 
	private boolean scrollEnabled = true; 					//是否支持滚动 
	private boolean doubleTapToEnlarge = true; 				//双击是否放大
	
	/**
	 * Direction of the last large vertical move; decides which side of the visible pages is
	 * requested and kept in the cache.
	 */
	private boolean scrollForward = true; 					//是否是向前滚动 
	
	/**
	 * Uptime at which a touch stopped a fling, read by isRecentFling.
	 */
	private long lastFlingStopTime = 0; 
	
	/**
	 * 0: none 
	 * 1: scroll 
	 * 3: fling 
	 * 4: zooming 
	 */
	private int scrollState = 0;
	
	private long lastTapTime = 0;
	
	private ScrollAnimator scroller = null;
	private ZoomAnimator zoomer = null;
	
	/**
	 * postOnAnimation exists from API 16 and SparseArray.removeAt from API 11; older platforms
	 * fall back to post and delete.
	 */
	private static final boolean HAS_POST_ON_ANIMATION = Build.VERSION.SDK_INT >= 16;
	private static final boolean HAS_SPARSE_REMOVE_AT = Build.VERSION.SDK_INT >= 11;
	
    	/**
    	 * Holds the view weakly and drops messages once it is gone. Message 1 applies a loaded
    	 * page, 2 reclamps the offset, 3 rebuilds the layout, and 4 reports a child whose measured
    	 * height changed.
    	 */
    	static class PageHandler extends Handler {
    		private WeakReference<MangaPageView> owner;
    		
    		public PageHandler(MangaPageView view)  {
    			owner = new WeakReference<MangaPageView>(view);
    		}

    		@Override
    		public void handleMessage(Message msg) {
    			final MangaPageView pageView = owner.get();
    			if (pageView == null) {
    				return;
    			}
    			switch(msg.what) {
    			case 1:
    			{
    				MessageData data = (MessageData)msg.obj;
    				// The page is applied first, so onPageScrolled sees the corrected offset and
    				// the updated cache.
    				pageView.applyPic(data.requestId, data.picNo, data.sizeInfo, data.pic);
    				pageView.onPageScrolled(data.requestId, data.picNo);
    			}
    			break;
    			case 2:
    				pageView.refreshOffset();
    				break;
    			case 3:
    				pageView.refresh();
    				break;
    			case 4:
    				pageView.onItemMeasured((View)msg.obj, msg.arg1, msg.arg2);
    				break;
    			}
    		}
    	}
    	
    	/**
    	 * Carries the arguments of onPageLoaded across the handler as one object.
    	 */
    	private static final class MessageData {
    		public int picNo;
    		public Object sizeInfo;
    		public ReaderTypes.PageItem pic;
		public int requestId;
    	}
    	
	public MangaPageView(Context context) {
		super(context);
		init(context);
	}
    
	// 设置缩放
	private void zoomAt(int focusX, int focusY, int newPicWidth) {
		// Scales both offsets about the focus point so the content under it stays put: with
		// pageWidth 1000, newPicWidth 1500, focusX 300 and offsetX 0, offsetX becomes 300 -
		// 300·1.5 = -150.
		int viewWidth = getWidth();
		if (viewWidth == 0 || newPicWidth == pageWidth || pageWidth == 0) {
			// 无窗口或图片未准备好
			return;
		}
		
		int oldJump = pageWidth;
		
		// At exactly the view width the page is pinned to the left edge instead of scaled about
		// the focus.
		if (newPicWidth == viewWidth) {
			offsetX = 0;
		} else {
			float scale = newPicWidth / (float)pageWidth;
			offsetX = (int) (focusX - (focusX - offsetX) * scale);
		}
		// Vertical positions scale by the same ratio because page heights follow pageWidth.
		float scale = newPicWidth / (float)oldJump;
		offsetY = (int) (focusY - scale * (focusY - offsetY));
		pageWidth = newPicWidth;	
		
		// clampPosition returns true whenever there is a provider, a sized view and a current page
		// in range, so layout and loading follow in that state.
		boolean changed = clampPosition();
		if (changed) {
			layoutPages();
			invalidate();
			loadVisiblePics();
		}
	}
    	
    	/**
    	 * Integrates a delivered page. When its image aspect differs from the slice used to
    	 * estimate its height, offsetY is shifted so the content near the reader does not jump.
    	 * The cache is then trimmed, and the page is cached and laid out only if it lies within
    	 * one page of the visible window.
    	 */
    	private void applyPic(int requestId, int picNo, Object sliceInfo, final ReaderTypes.PageItem pic) {
    		if (picProvider == null || !ReaderTypes.PageItem.isValid(pic)) {
    			return;
    		}
    		
    		int viewWidth = getWidth();
    		int viewHeight = getHeight();
    		
    		if (viewHeight == 0) {
    			return;
    		}
    		
    		final ReaderTypes.PageSlice slice = (ReaderTypes.PageSlice) sliceInfo;
    		
    		// Cross-multiplied aspect test, true when slice.height/slice.width differs from
    		// rect.height/rect.width, with no division.
    		if (slice != null && slice.height * pic.rect.width() != pic.rect.height() * slice.width) {
    			boolean changed = false;
    			if (scrollState == 0 || scrollState == 4) {
    				// 静止或缩放中
    				if (picNo == currentPicNo) {
					// Slices with index 1 span the view width and others use the zoomed pageWidth;
					// for the loaded pic its type makes the same choice.
					int curWidth = slice.index == 1 ? viewWidth : pageWidth;
					int curHeight = slice.width == 0 ? 0 : curWidth * slice.height / slice.width;
        				int w = (pic.type == 1) ? viewWidth : pageWidth;
        				int h = pic.rect.width() == 0 ? 0 : (w * pic.rect.height() / pic.rect.width());
    					// Moving offsetY by the estimated height minus the real one keeps the
    					// page's bottom edge fixed: an estimate of 1200 and a real height of 1000
    					// raise offsetY by 200.
    					int increment = (curHeight - h);
        				offsetY += increment;
        				if (currentPicNo == minPicNo + 1 && offsetY > 0) {
        					offsetY = 0;
        				}
        				changed = true;
    				}
    			} else {
    				// 滚动中
    				if (scrollForward) {
    					if (picNo == currentPicNo && offsetY < 0) {
    						changed = true;
    					}
    				} else {
    					// When scrolling backward, sums heights from the current page down to
    					// picNo to find picNo's bottom on screen; only a page whose bottom lies
    					// inside the view has its size change absorbed into offsetY.
    					if (picNo >= currentPicNo) {
            					int h = offsetY;
            					int i = currentPicNo;
            					while (i < picNo) {
							ReaderTypes.PageSlice s = picProvider.getSlice(i);
							int w0 = (s.index == 1) ? viewWidth : pageWidth;
							int height = s.width == 0 ? 0 : w0 * s.height / s.width;
    						h += height + gap;    			
    						i++;
    					}
						int w = (slice.index == 1) ? viewWidth : pageWidth;
						int curHeight = slice.width == 0 ? 0 : w * slice.height / slice.width;
						
						h += curHeight;
						if (h >= 0 && h < viewHeight) {
							w = (pic.type == 1) ? viewWidth : pageWidth;
							int r = pic.rect.width() == 0 ? 0 : (w * pic.rect.height() / pic.rect.width());
    						offsetY += (curHeight - r);
							changed = true;
						}
    					}
    				}
    			}
    			
				if (changed) {
					clampPosition();
				}
    		}
    		
    		// Trimming uses the corrected position, before deciding whether this page is close
    		// enough to keep.
    		trimCache();
						
			int first = getFirstVisibleNo(viewHeight);
			if (first != Integer.MAX_VALUE - 1) {
				int last = getLastVisibleNo(viewWidth, viewHeight);
				if (last != Integer.MAX_VALUE - 1) {
						// Widens the visible window by one page on each side within the range:
						// visible pages 5..7 accept pages 4..8.
						first -= 1;
						int firstVisible = Math.max(first, minPicNo);
						last += 1;
						int lasttVisible = Math.min(last, maxPicNo);
						if (picNo >= firstVisible && picNo <= lasttVisible) {
							cachePic(picNo, pic);
							if (pic.type == 0) {
								onPicShown(picNo);
							}
							layoutPages();
							invalidate();
						}
				}
    			}
    	}
    	
    // Cache bitmap for this pic
    private void cachePic(int picNo, ReaderTypes.PageItem pic) {
    		synchronized (picCache) {
    			picCache.put(picNo, pic);
    		}
    }
    
    /**
     * Normalizes offsetX, offsetY and currentPicNo after any move or zoom and reports the outcome
     * through onPageSelected. It returns false only when there is no provider, the current page is
     * out of range or the view has no size; otherwise it returns true even when nothing moved.
     */
    private boolean clampPosition() {
    		boolean changed = false;
    		
    		if (picProvider == null || currentPicNo < minPicNo || currentPicNo > maxPicNo) {
    			return false;
    		}
    		
		int viewWidth = getWidth();
		int viewHeight = getHeight();
		
		if (viewWidth == 0 || viewHeight == 0) {
			return false;
		}
		
		if (pageWidth == 0) {
			pageWidth = viewWidth;
		}
		
		// The page may leave no gap on either side; a page narrower than the view is centered
		// instead.
		if (offsetX > 0) {
			offsetX = 0;
		}		

		if (offsetX + pageWidth < viewWidth) {
			offsetX = viewWidth - pageWidth;
		}	
		
		if (pageWidth < viewWidth) {
			offsetX = (viewWidth - pageWidth) / 2;
		}
		
		int selectType = 0;
		// Moving up: advance past each page lying fully above the top. With gap 10, offsetY -1300
		// over a 1200 px page becomes -90 on the next page.
		if (offsetY < 0) {
			while (true) {
				ReaderTypes.PageSlice slice = picProvider.getSlice(currentPicNo);
				int w = (slice.index == 1) ? viewWidth : pageWidth;
				int h =  slice.width == 0 ? 0 : w * slice.height / slice.width;
				if (offsetY + h <= 0 && currentPicNo < maxPicNo) {
					currentPicNo += 1;
					offsetY += h + gap;
				} else {
					break;
				}
			}
			// If pages run out before the bottom edge, the position is rebuilt from the last page
			// backward so its bottom meets the view's bottom; when all pages together are shorter
			// than the view, the first page is pinned to the top. Both report type 2.
			int last = getLastVisibleNo(viewWidth, viewHeight);
			if (last == Integer.MAX_VALUE - 1) {
						
				offsetY = viewHeight + gap;

				currentPicNo = maxPicNo;
				while (currentPicNo >= minPicNo) {
					ReaderTypes.PageSlice slice = picProvider.getSlice(currentPicNo);
					int w = (slice.index == 1) ? viewWidth : pageWidth;
					int h = slice.width == 0 ? 0 : w * slice.height / slice.width;
					offsetY -= h + gap;
					if (offsetY <= 0) {
						break;
					}
					--currentPicNo;
				}
				
				if (offsetY > 0) {
					// Keep first item at top of view
					currentPicNo = minPicNo;
					offsetY = 0;
				}

				selectType = 2;
			}
		} else {
			// Otherwise step back a page at a time, subtracting each earlier page's height plus
			// gap from offsetY, until it is no longer positive.
			while (currentPicNo - 1 >= minPicNo) {
				currentPicNo -= 1;
					
				ReaderTypes.PageSlice slice = picProvider.getSlice(currentPicNo);
				int w = (slice.index == 1) ? viewWidth : pageWidth;
				int h = slice.width == 0 ? 0 : w * slice.height / slice.width;
				offsetY -= h + gap;
				if (offsetY <= 0)
					break;
				}
			int first = getFirstVisibleNo(viewHeight);
			// A still positive offset means the first page was passed, so it is pinned to the top
			// and reported as type 1.
			if (first == Integer.MAX_VALUE - 1) {
				currentPicNo = minPicNo	;
				offsetY = 0;
				selectType = 1;
			}
		}
		onPageSelected(selectType);
		changed = true;
		return changed;
    	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// The local result starts true, so a move during an active drag or an intercept requested
		// by ViewGroup claims the gesture.
		boolean dragging = true;
		
		int action = ev.getAction();
		if (action == MotionEvent.ACTION_MOVE && this.dragging) {
			ignoreTouch = false; 
		} else if (super.onInterceptTouchEvent(ev)) {
			ignoreTouch = false;
		} else {
			switch (action) {
				case MotionEvent.ACTION_DOWN:
					this.dragging = false;
					touchStartX = (int)ev.getX();
					touchStartY = (int)ev.getY();
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					this.dragging = false;
				break;
				case MotionEvent.ACTION_MOVE:
					int x = (int)ev.getX();
					int y = (int)ev.getY();
					int dx = x - touchStartX;
					int dy = y - touchStartY;
					dx = Math.abs(dx);
					dy = Math.abs(dy);
					// Once movement on either axis passes touchSlop the gesture becomes a drag;
					// the start point is reset and the parent is asked not to intercept the rest
					// of it.
					if (Math.max(dx, dy) > touchSlop) {
						this.dragging = true;
						touchStartX = x;
						touchStartY = y;
						
						ViewParent parent = getParent();
						if (parent != null) {
							parent.requestDisallowInterceptTouchEvent(true);
						}
					}
					break;
			}
			lastEventTime = ev.getEventTime();

			// Events seen here go to both detectors, and their time is recorded so onTouchEvent
			// skips them if they reach it too.
			scaleDetector.onTouchEvent(ev);
			gestureDetector.onTouchEvent(ev);
			dragging = this.dragging;

			// While not intercepting, taps stay flagged as ignored until an event reaches
			// onTouchEvent, so taps taken by a child do not also zoom or launch links.
			ignoreTouch = !dragging;
		}
		return dragging;
	}

	// 位置校正后调用：1 表示回到开头，2 表示到达结尾，其余为 0
	protected void onPageSelected(int type) {}

	// 移除可见范围附近以外的分页缓存
	private void trimCache() {
		int viewWidth = getWidth();
		int viewHeight = getHeight();
		if (viewHeight == 0) {
			return;
		}
		int first = getFirstVisibleNo(viewHeight);
		if (first == Integer.MAX_VALUE - 1) {
			return;
		}
		int last = getLastVisibleNo(viewWidth, viewHeight);
		if (last == Integer.MAX_VALUE - 1) {
			return;
		}
		synchronized (picCache) {
			// The index advances only when an entry is kept, because removal shifts later entries
			// down.
			for (int i = 0; i < picCache.size(); ) {
				int no = picCache.keyAt(i);
				// Keeps the visible pages plus one beyond in the scroll direction: with first 5
				// and last 7, forward keeps 5..8 and backward keeps 4..7.
				boolean keep = scrollForward ? (no >= first && no <= last + 1) : (no >= first - 1 && no <= last);
				if (keep) {
					++i;
				} else if (HAS_SPARSE_REMOVE_AT) {
					picCache.removeAt(i);
				} else {
					picCache.delete(no);
				}
			}
		}
	}

    	/**
    	 * Removes cached pages whose type differs from the index of the provider's current slice
    	 * for that number; refresh runs it before rebuilding the layout.
    	 */
    	private void dropStaleCache() {
    		if (picProvider == null) {
    			return;
    		}
    		
    		synchronized (picCache) {
	    		for (int i = 0; i < picCache.size(); ) {
	    			int no = picCache.keyAt(i);
	    			ReaderTypes.PageItem pic = picCache.valueAt(i);
	    			ReaderTypes.PageSlice slice = picProvider.getSlice(no);
	    			if (pic.type != slice.index) {
					if (HAS_SPARSE_REMOVE_AT) {
						picCache.removeAt(i);
					} else {
						picCache.delete(no);
					}
	    			} else {
	    				++i;
	    			}
	    		}
    		}
    	}
    	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		if (currentPicNo < minPicNo || currentPicNo > maxPicNo)
			return;

		paint.setFilterBitmap(filterBitmap);
		List<PageItem> items = pageItems;
		final int size = items.size();
		for (int i = 0; i < size; ++i) {
			PageItem item = items.get(i);
			// Image pages sit at offsetX with the zoomed pageWidth; page views of type 1 span the
			// full width with no horizontal offset. Tops and heights come from layoutPages.
			if (item.type == 0) {
				item.view.layout(offsetX, item.top, offsetX + pageWidth, item.top + item.height);
			} else {
				item.view.layout(0, item.top, right - left, item.top + item.height);
			}
		}
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		List<PageItem> items = pageItems;
		final int size = items.size();
		for (int i = 0; i < size; ++i) {
			PageItem item = items.get(i);
			// Type 1 views are measured at the parent's width with unlimited height; a height
			// other than the stored one is reported later as message 4, replacing any pending
			// report for that view, so the rebuild runs outside the measure pass.
			if (item.type == 1) {
				int h = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
				item.view.measure(widthMeasureSpec, h);
				if (item.view.getMeasuredHeight() != item.height) {
					messageHandler.removeMessages(4, item.view);					
					messageHandler.obtainMessage(4, item.view.getMeasuredWidth(), item.view.getMeasuredHeight(), item.view).sendToTarget();
				}
			}
		}
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Clearing pageWidth drops any zoom, since clampPosition and layoutPages reset it to the
		// new width.
		pageWidth = 0;
		if (currentPicNo >= minPicNo && currentPicNo <= maxPicNo) {
			loadVisiblePics();
		}
	}

	private void init(Context context) {
		gestureDetector = new GestureDetector(context, new GestureListener());
		scaleDetector = PanDetector.create(context, new PinchZoomListener());
		viewRecycler = new ViewRecycler(context);
		// Captured so refresh calls can tell whether they run on the thread that built the view.
		uiThread = Thread.currentThread();
		ViewConfiguration configuration = ViewConfiguration.get(context);
		touchSlop = configuration.getScaledTouchSlop();
	}
	
	// 清空当前漫画页
	public void reload() {
    		// Drops the provider, the cached pages and both pools; the views on screen and
    		// pageItems stay in place.
    		picProvider.release();
		picProvider = null;
		synchronized (picCache) {
			picCache.clear();
		}
		viewRecycler.clear();
		itemPool.clear();
	}	

	public void showPage(int picNo) {
		// Only resets position and zoom; nothing is laid out until setPageRange or a refresh runs.
		currentPicNo = picNo;
		pageWidth = 0;
		offsetX = 0;
		offsetY = 0;
	}

	public void setPageRange(int minPicNo, int maxPicNo) {
		this.minPicNo = minPicNo;
		this.maxPicNo = maxPicNo;
		// The reader sets the range before the page, so the current page may still lie outside it
		// (a new view starts at 0, the engine's pages at 1); the refresh after showPage lays it out.
		if (currentPicNo >= minPicNo && currentPicNo <= maxPicNo) {
			refresh();
		}
	}
	
	// 设置页面数据提供器
	public void setTransition(final ReaderTypes.PageProvider transition) {
		picProvider = transition;
	}
	
	/**
	 * Forwards the loaded page to the handler as message 1, so applyPic runs on the thread that
	 * created the view; index is not used.
	 */
	@Override
	public void onPageLoaded(int requestId, int pageNo, Object sliceInfo, ReaderTypes.PageItem pageItem, int index) {
		MessageData data = new MessageData();
		data.requestId = requestId;
		data.picNo = pageNo;
		data.sizeInfo = sliceInfo;
		data.pic = pageItem;
		messageHandler.obtainMessage(1, data).sendToTarget();
	}
	
	/**
	 * Tells the provider the page to preload from, the scroll direction and a count, which
	 * loadVisiblePics passes as 5; does nothing without a provider.
	 */
	private void notifyPageSelected(int picNo, boolean scroolForward, int preload) {
		if (picProvider == null) {
			return;
		}
		picProvider.updatePage(picNo, scroolForward, preload, this);
	}

	protected void onPicShown(int no) {}
	protected void onPageScrolled(int requestId, int no) {}

	protected int getMaxPicNo() {
		return maxPicNo;
	}

	protected int getMinPicNo() {
		return minPicNo;
	}
	
	private ReaderTypes.PageItem getCachedPic(int picNo) {
		synchronized (picCache) {
			return picCache.get(picNo);
		}
	}

	/**
	 * Reclamps and lays out again without touching the cache; from another thread it posts message
	 * 2.
	 */
	public void refreshOffset() {
		if (Thread.currentThread() == uiThread) {
			clampPosition();
			layoutPages();
			invalidate();
		} else {
			messageHandler.obtainMessage(2).sendToTarget();
		}
	}
	
	// 滚动到下一部分
	public boolean scrollToNextPart() {
		boolean result = false;
		// Refused while a fling or step runs and for 500 ms after a touch stopped a fling, so the
		// tap that stopped it does not also step; returns true only when a step started.
		if (scrollState != 3 && !isRecentFling()) {
			int offset = getNextPartYOffset();
			if (offset != 0) {
				if (scroller == null) {
					scroller = new ScrollAnimator();
				}
				scroller.start(ScrollAnimator.KIND_STEP, 0, offset);
				result = true;
			}
		}
		return result;
	}
	
	// 滚动到上一部分
	public boolean scrollToPrevPart() {
		boolean result = false;
		// Same guards as scrollToNextPart; a positive offset moves the content down.
		if (scrollState != 3 && !isRecentFling()) {
			int offset = getPrevPartYOffset();
			if (offset != 0) {
				if (scroller == null) {
					scroller = new ScrollAnimator();
				}
				scroller.start(ScrollAnimator.KIND_STEP, 0, offset);
				result = true;
			}
		}
		return result;
	}
	
	// 上一部分的Y偏移量
	private int getPrevPartYOffset() {
		// Returns the distance that brings the previous tile into view, positive meaning content
		// moves down. Tiles are vertical ranges in slice pixels, x the start and y the end; a page
		// without tiles counts as one tile. Among pages starting on screen it finds the last tile
		// whose top is above the view's middle.
		int viewWidth = getWidth();
		int viewHeight = getHeight();
		int index = -1;
		int pic = Integer.MAX_VALUE - 1;
		int midLine = viewHeight / 2;
		int baseOffset = this.offsetY;	
		int picTop = baseOffset;
		boolean found = false;
		int netGap = viewHeight / 10;
		
		for (int i = currentPicNo; i <= maxPicNo; i++) {
			ReaderTypes.PageSlice slice = picProvider.getSlice(i);
			int w = (slice.index == 1) ? viewWidth : pageWidth;
			int h = slice.width == 0 ? 0 : w * slice.height / slice.width;
			IntPoint[] tiles = slice.tiles;
			if (tiles == null) {
				tiles = new IntPoint[] { new IntPoint(0, slice.height) };
			}
    	
			for (int k = 0; k < tiles.length; k++) {
				int yTop = picTop + tiles[k].x * h / slice.height;
				if (yTop >= midLine) {
					found = true;
					break;
				}
				pic = i;
				index = k;
				// baseOffset remembers the top of the page holding the candidate tile.
				baseOffset = picTop;
			}
	
			if (found) {
				break;
			}
	
			picTop += h + gap;
			if (picTop >= viewHeight) {
				break;
			}
		}
		int result = 0;
		if (pic != Integer.MAX_VALUE - 1) {
			ReaderTypes.PageSlice slice = picProvider.getSlice(pic);
			int w = (slice.index == 1) ? viewWidth : pageWidth;
			int h = slice.width == 0 ? 0 : w * slice.height / slice.width;
			int yTop = baseOffset;
    	
			if (slice.tiles != null) {
				yTop += slice.tiles[index].x * h / slice.height;
			}
			// If the candidate's top is visible to within half of netGap, a tenth of the view
			// height, the tile before it is targeted; otherwise content moves down by at most four
			// fifths of the view, e.g. a top at -300 in a 1000 px view gives 300.
			if (yTop >= -netGap / 2) {
				int yStart2;
				int yEnd2;
				// Before the first tile of a page comes the last tile of the previous page, one
				// gap and its height above; at the first page there is nothing earlier and the
				// result is 0.
				if (index == 0) {
					if (pic == minPicNo) {
						result = 0;
					} else {
						ReaderTypes.PageSlice preSlice = picProvider.getSlice(pic - 1);
						int w2 = (preSlice.index == 1) ? viewWidth : pageWidth;
						int h2 = preSlice.width == 0 ? 0 : w2 * preSlice.height / preSlice.width;
	
						IntPoint[] prevTiles = preSlice.tiles;
						IntPoint t;
						if (prevTiles == null || prevTiles.length == 0) {
							t = new IntPoint(0, preSlice.height);
						} else {
							t = prevTiles[prevTiles.length - 1];
						}
						yStart2 = baseOffset - (gap + h2) + t.x * h2 / preSlice.height;
						yEnd2 = baseOffset - (gap + h2) + t.y * h2 / preSlice.height;
						// A tile taller than the view plus netGap is aligned with its bottom at
						// the view's bottom; a shorter one is centered.
						if (yEnd2 - yStart2 > viewHeight + netGap) {
							result = viewHeight - yEnd2;
						} else {
							result = (viewHeight - (yEnd2 - yStart2)) / 2 - yStart2;
						}
					}
				} else {
						yStart2 = baseOffset + slice.tiles[index - 1].x * h / slice.height;
						yEnd2 = baseOffset + slice.tiles[index - 1].y * h / slice.height;	
						if (yEnd2 - yStart2 > viewHeight + netGap) {
							result = viewHeight - yEnd2;
						} else {
						result = (viewHeight - (yEnd2 - yStart2)) / 2 - yStart2;
					}
				}
			} else {
				result = Math.min(-yTop, viewHeight * 4 / 5);
			}
		}
		return result;
	}
	
	// 滚动下一部分的Y的偏移量
	private int getNextPartYOffset() {
		// Mirror of getPrevPartYOffset: finds the first tile ending at or below the view's middle.
		// If that tile reaches more than half of netGap past the bottom, it continues through it
		// by at most four fifths of the view; otherwise the next tile, here or first of the next
		// page, is centered or top-aligned when taller than view plus netGap.
		int result = 0;
		int viewWidth = getWidth();
		int viewHeight = getHeight();
		
		int midLine = viewHeight / 2;
		int picTop = offsetY;
		int netGap = viewHeight / 10;
		for (int i = currentPicNo; i <= maxPicNo; i++) {
			ReaderTypes.PageSlice slice = picProvider.getSlice(i);
			int w = (slice.index == 1) ? viewWidth : pageWidth;
			int h = slice.width == 0 ? 0 : w * slice.height / slice.width;
			IntPoint[] tiles = slice.tiles;
	    	if (tiles == null) {
	    		tiles = new IntPoint[] { new IntPoint(0, slice.height) };
	    	}
			for (int k = 0; k < tiles.length; k++) {
				int yEnd = picTop + tiles[k].y * h / slice.height;
				if (midLine <= yEnd) {
					if (yEnd > viewHeight + netGap / 2) {
						return -Math.min(yEnd - viewHeight, viewHeight * 4 / 5);
					}
					int nextStart;
					int nextEnd;
					if (k == tiles.length - 1) {
						if (i == maxPicNo) {
							return result;
						}
						ReaderTypes.PageSlice nextSlice = picProvider.getSlice(i + 1);
						IntPoint t;
						if (nextSlice.tiles == null || nextSlice.tiles.length == 0) {
							t = new IntPoint(0, nextSlice.height);
						} else {
							t = nextSlice.tiles[0];
						}
						int w2 = (nextSlice.index == 1) ? viewWidth : pageWidth;
						int h2 = nextSlice.width == 0 ? 0 : w2 * nextSlice.height / nextSlice.width;
						nextStart = picTop + h + gap + t.x * h2 / nextSlice.height;
						nextEnd = picTop + h + gap + t.y * h2 / nextSlice.height;		
					} else {
						nextStart = picTop + tiles[k + 1].x * h / slice.height;
						nextEnd = picTop + tiles[k + 1].y * h / slice.height;			
					}
					if (nextEnd - nextStart > viewHeight + netGap) {
						return -nextStart;
					}
					// Example: a 1000 px view and a next tile spanning 1100..1500 leave avail 600,
					// giving 300 - 1100 = -800, which places the tile at 300..700.
					int avail = viewHeight - (nextEnd - nextStart);
					return avail / 2 - nextStart;
				}
			}
			picTop += h + gap;
			// Only pages starting inside the view are searched; 0 means there is nothing further
			// to step to.
			if (picTop >= viewHeight) {
				break;
			}
		}
		
		return result;
	}
	
	// 当滚动停止时
	protected void onScrollFinished() {
	}
	
	// 刷新
	public void refresh() {
		// Rebuilds the children from scratch: recycles every record and its view, drops cache
		// entries of the wrong type, lays out and requests the visible pages; from another thread
		// it posts message 3.
		if (Thread.currentThread() == uiThread) {
			for (int i = 0; i < pageItems.size(); i++) {
				PageItem item = pageItems.get(i);
				itemPool.recycle(item);
			}
			removeAllViews();
			pageItems.clear();
			dropStaleCache();
			layoutPages();	
			loadVisiblePics();
		} else {
			messageHandler.obtainMessage(3).sendToTarget();
		}
	}
	
	/**
	 * Requests each uncached page in the visible range plus one more in the scroll direction, then
	 * has the provider preload from the page after that. Example: forward with pages 4..6 on
	 * screen requests 4..7 and notifies page 8; backward requests 6 down to 3 and notifies 2.
	 */
	public void loadVisiblePics() {
		if (picProvider == null || minPicNo > maxPicNo) {
			return;
		}
		
		picProvider.release();
		IntPoint range = getVisibleRange();
		if (range == null) {
			return;
		}
		if (!scrollForward) {
			if (range.x >= minPicNo) {
				int last = range.x - 1;
				for (int i = range.y; i >= last; i--) {
					ReaderTypes.PageItem pic = getCachedPic(i);
					if (pic == null) {
						requestPic(i);
					}
				}
					
				notifyPageSelected(last - 1, scrollForward, 5);
			}
		} else {
			if (range.y <= maxPicNo) {
				int last = range.y + 1;
				for (int i = range.x; i <= last; i++) {
						ReaderTypes.PageItem pic = getCachedPic(i);
					if (pic == null) {
						requestPic(i);
					}
				}
	
				notifyPageSelected(last + 1, scrollForward, 5);
			}
		}
	}
    
	/**
	 * Overridable fill for pages without a bitmap; it changes the color of the shared paint it is
	 * given.
	 */
	protected void drawPlaceholder(Canvas canvas, int picNo, Rect r, Paint p) {
		p.setColor(Color.LTGRAY);
		canvas.drawRect(r, p);
	}
	
	/**
	 * Reached through message 4 after a type 1 view's measured height changed; the default
	 * rebuilds everything so the new height is used.
	 */
	protected void onItemMeasured(View view, int width, int height) {
		refresh();
	}
	
    	/**
    	 * Bitmap of the page whose top is at offsetY, or null when it is not cached or has none.
    	 */
    	public Bitmap getCurImage() {
		ReaderTypes.PageItem pic = getCachedPic(currentPicNo);
		if (pic != null && pic.bitmap != null) {
			return pic.bitmap;
		} else {
			return null;
		}
    	}
	
	public int getCurrentPicNo() {
		// Integer.MAX_VALUE - 1 is the value this class uses for no page.
		return (currentPicNo >= minPicNo && currentPicNo <= maxPicNo) ? currentPicNo : Integer.MAX_VALUE - 1;
	}
    		
	/**
	 * Walks page bottoms from offsetY and returns the first page whose bottom plus gap reaches the
	 * view's bottom, or no page when pages run out first. Example: offsetY -100, gap 10, pages of
	 * 500 in an 800 px view give 400 after the current page and 910 after the next, so the next
	 * one is returned.
	 */
	private int getLastVisibleNo(int viewWidth, int viewHeight) {
		if (picProvider == null) {
			return Integer.MAX_VALUE - 1;
		}
		int h = offsetY - gap;
		for (int i = currentPicNo; i <= maxPicNo; ++i) {
			ReaderTypes.PageSlice slice = picProvider.getSlice(i);
			int w = (slice.index == 1) ? viewWidth : pageWidth;
			h += (slice.width == 0 ? 0 : w * slice.height / slice.width) + gap;
			if (h >= viewHeight) {
				return i;
			}
		}
		return Integer.MAX_VALUE - 1;
	}
	
	/**
	 * Same walk as getLastVisibleNo against the tap's y; x is not used, and the gap below a page
	 * counts as part of it.
	 */
	private int getPicNoAt(int x, int y) {
		if (picProvider == null) {
			return Integer.MAX_VALUE - 1;
		}
		int h = offsetY - gap;
		for (int i = currentPicNo; i <= maxPicNo; ++i) {
			ReaderTypes.PageSlice slice = picProvider.getSlice(i);
			int curWidth = (slice.index == 1) ? getWidth() : pageWidth;
			int curHeight = slice.width == 0 ? 0 : curWidth * slice.height / slice.width;
			h += curHeight + gap;
			if (h >= y) {
				return i;
			}
		}
		return Integer.MAX_VALUE - 1;			
	}
    	
	/**
	 * A positive offsetY means a blank band above the current page, reported as no page;
	 * viewHeight is not used.
	 */
	private int getFirstVisibleNo(int viewHeight) {
		return (offsetY > 0) ? Integer.MAX_VALUE - 1 : currentPicNo;		
	}
	
	/**
	 * Takes the range from the placed records rather than from heights: first is the last record
	 * whose top is at or above the view's top, last the last record whose top is not below the
	 * bottom. Lays out first when there are no records or pageWidth is unset.
	 */
	private IntPoint getVisibleRange() {
		if (picProvider == null) {
			return null;
		}
		int viewHeight = getHeight();
		if (viewHeight == 0) {
			return null;
		}
		if (pageItems.isEmpty() || pageWidth == 0) {
			layoutPages();
		}
		int firstNo = pageItems.get(0).picNo;
		int first = firstNo;
		Iterator<PageItem> iterator = pageItems.iterator();
		while (true) {
			if (!iterator.hasNext()) {
				first = firstNo;
				break;
			}
			PageItem item = iterator.next();
			if (item.top > 0) {
				break;
			}
			first = item.picNo;
		}
		int last = pageItems.get(pageItems.size() - 1).picNo;
		for (PageItem item : pageItems) {
			if (item.top > viewHeight) {
				break;
			}
			last = item.picNo;
		}
		IntPoint range = new IntPoint(first, last);
		return range;
	}
	
	/**
	 * Loads the page when it is not cached, and always for the first and last pages of the range;
	 * otherwise the cached page is reported through onPicShown.
	 */
	private void requestPic(int pageNo) {
		if (getCachedPic(pageNo) == null || pageNo == minPicNo || pageNo == maxPicNo) {
			ReaderTypes.PageSlice slice = picProvider.getSlice(pageNo);
			picProvider.loadPage(pageNo, slice, 3, this);
		} else {
			onPicShown(pageNo);
		}
	}
	
	/**
	 * Launches the link of the page under the tap when its cached entry has a non-zero index; the
	 * result becomes onSingleTapConfirmed's handled flag.
	 */
	protected boolean onTapPic(MotionEvent e) {
		boolean launch = false;
		int pageNo = getPicNoAt((int)e.getX(), (int)e.getY());		
		if (pageNo != Integer.MAX_VALUE - 1) {
			ReaderTypes.PageItem pic = getCachedPic(pageNo);
			if (pic != null && pic.index != 0) {
				LinkLauncher.launchWithBundle(getContext(), pic.index, pic.path, 42, "", "", 0);
				launch = true;
			}
		}
		return launch;
	}
	
	/**
	 * Passes the two values straight to setPageRange as the new lowest and highest page numbers.
	 */
	@Override
	public void onPageError(int type, int msg) {
		setPageRange(type, msg);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (ev.getEventTime() != lastEventTime) {
			scaleDetector.onTouchEvent(ev);
			gestureDetector.onTouchEvent(ev);
		}
		ignoreTouch = false;
		// Returning true keeps the rest of the gesture coming here.
		return true;
	}
	
	public void setDoubleTapToEnlarge(boolean enlarge) {
		doubleTapToEnlarge = enlarge;
	}

	public void setGap(int gap) {
		// Values outside 0..100 are ignored.
		if (gap >= 0 && gap <= 100) {	
			this.gap = gap;
		}
	}

	/**
	 * Positive dy moves content down. Direction changes only for moves over 20 px, so small jitter
	 * does not switch which side is preloaded. Returns true only when the clamped offsets differ
	 * from before, which the animators use to stop at either end.
	 */
	private boolean scrollBy(int dx, int dy, boolean load) {
		if (dy < -20 || dy > 20) {
			scrollForward = dy <= 0;
		}
				
		boolean changed = false;
		int oldOffsetX = offsetX;
		int oldOffsetY = offsetY;
		offsetX += dx;
		offsetY += dy;
		
		if (clampPosition()) {
			if (oldOffsetX != offsetX || oldOffsetY != offsetY) {
				changed = true;
				layoutPages();
				invalidate();
				// Steps pass false and load once when they finish.
				if (load) {
					loadVisiblePics();
				}
			}
		}
		return changed;
	}

	class GestureListener extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onDown(MotionEvent e) {
			// A touch stops any running animation; only stopping a fling records the time
			// isRecentFling checks.
			if (scroller != null && scroller.isRunning()) {
				scroller.finish();
				if (!scroller.isStepMode()) {
					lastFlingStopTime = SystemClock.uptimeMillis();
				}
			}
			return false;
		}
		
		@Override
		public boolean onDoubleTap(MotionEvent e) {
			boolean done = false;
			if (!ignoreTouch) {
				int viewWidth = getWidth();
				if (viewWidth != 0 && pageWidth != 0) {
					Point point = new Point((int) e.getX(), (int) e.getY());
					// Any zoom other than fit-to-width animates back to the view width in 320 ms;
					// at fit width, when enabled, it zooms to 1.7 times around the tap, e.g. 1080
					// to 1836.
					if (pageWidth != viewWidth) {
						if (zoomer == null) {
							zoomer = new ZoomAnimator();
						}
						zoomer.start(point.x, point.y, viewWidth, 320);
						} else {
							if (doubleTapToEnlarge) {
								if (zoomer == null) {
									zoomer = new ZoomAnimator();
								}
							zoomer.start(point.x, point.y, (int)(viewWidth * 1.7), 320);
						}
					}
					done = true;
				}
			}
			return done;
		}
  
		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,	float distanceY) {
			if (scrollState == 4) { // zooming
				return false;
			}
			// The detector reports distance as previous minus current position, so it is negated
			// to move content with the finger.
			scrollBy(-(int) distanceX, -(int) distanceY, true);
			scrollState = 1;
			return true; // handled
		}
		
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,	float velocityY) {
			// Velocities are truncated to whole pixels per second; both under 1 in magnitude do
			// nothing, and ScrollAnimator.start refuses while another motion is in state 3.
			velocityX = (int)velocityX;
			velocityY = (int)velocityY;
			if ((int)velocityX != 0 || (int)velocityY != 0) {
				if (scroller == null) {
					scroller = new ScrollAnimator();
				}
				scroller.start(ScrollAnimator.KIND_FLING, (int)velocityX,(int) velocityY);
			}
			return true; // handled
		}
		
		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			return !ignoreTouch && onTapPic(e);
		}
	}

	private class PinchZoomListener implements PanDetector.PanListener {
		/**
		 * Page width when the pinch began; scale accumulates the detector's factors relative to
		 * it.
		 */
		private int startPageWidth = 0;
		private int viewWidth = 0;
		private float scale = 1;
		
		int focusX = 0;
		int focusY = 0;
		
		@Override
		public boolean onScaleBegin(float x, float y) {
			// Stopping a zoom animation resets scrollState to 0, so a pinch can take over; a pinch
			// does not begin during a fling.
			if (zoomer != null && zoomer.isRunning()) {
				zoomer.stop();
			}
			
			if (scrollState != 3 && scrollState != 4) {
				scrollState = 4;
				focusX = (int) x;
				focusY = (int) y;
				scale = 1.0f;
				viewWidth = getWidth();
				startPageWidth = pageWidth;
			}
			
			return true;
		}

		@Override
		public boolean onScale(float scaleFactor, float dist) {
			boolean result = false;
			
			// Scaling applies only while the fingers are more than 100 px apart, and the width
			// never drops below 0.618 of the view width.
			if (dist > 100 && scrollState == 4) {
				scale *= scaleFactor;
				int width2 = (int) Math.max(startPageWidth * scale, viewWidth * 0.618);
				zoomAt(focusX, focusY, width2);
				result = true;
			}
			
			return result;
		}

		@Override
		public void onScaleEnd() {
			if (scrollState == 4) {
				scrollState = 0;
				// Out-of-range widths animate back in 160 ms: in a 1000 px view a pinch ending at
				// 700 returns to 1000 and one ending at 3500 settles at 3000.
				if (pageWidth < viewWidth || pageWidth > viewWidth * 3) {
					int targetWidth = (pageWidth < viewWidth) ? viewWidth : viewWidth * 3;
					if (zoomer == null) {
						zoomer = new ZoomAnimator();
					}
					zoomer.start(focusX, focusY, targetWidth, 160);
				}
			}
		}	
	}

	/**
	 * Drives a fling or a part step frame by frame: run samples the curve at the accumulated
	 * elapsed time, moves content by the change since the last sample through scrollBy, and
	 * reposts itself until the curve ends, the motion drops below 5 px/s or scrollBy can move no
	 * further.
	 */
	private class ScrollAnimator implements Runnable {
		private boolean running = false;
		private int stepMode = KIND_FLING;

		private static final int KIND_FLING = 0;
		private static final int KIND_STEP = 1;
		
		private long startTime;
		private int currentTime;
		private ScrollCurve curve;
		private int lastX;
		private int lastY;
		
		public void start(int kind, int velX, int velY) {
			// A request while state 3 is active is ignored; starting clears any queued frame,
			// turns filtering off and enters state 3.
			if (scrollState == 3) {
				return;
			}
			
			removeCallbacks(this);
			
			filterBitmap = false;
			scrollState = 3;
			running = true;
			stepMode = kind;
			startTime = SystemClock.uptimeMillis();
			lastX = lastY = currentTime = 0;
			
			// Steps use the ease curve with the distance as its velocity and no horizontal motion;
			// flings use the decelerating linear curve.
			if (kind == KIND_STEP) {
				EaseFlingCurve easeFlingCurve = new EaseFlingCurve();
				easeFlingCurve.setDecayByHeight(getHeight());
				easeFlingCurve.setVelocity(0, velY);
				curve = easeFlingCurve;
			} else {
				LinearFlingCurve linearFlingCurve = new LinearFlingCurve(3000);
				linearFlingCurve.setVelocity(velX, velY);
				curve = linearFlingCurve;
			}
			if (HAS_POST_ON_ANIMATION) {
				MangaPageView.this.postOnAnimation(this);
			} else {
				MangaPageView.this.post(this);
			}
		}
		
		public boolean isRunning() {
			return running;
		}
		
		public boolean isStepMode() {
			return stepMode == KIND_STEP;
		}
		
		/**
		 * Ends the motion, restores filtering and state 0, then lays out and loads the visible
		 * pages before calling onScrollFinished.
		 */
		public void finish() {
			removeCallbacks(this);
			filterBitmap = true;
			scrollState = 0;
			running = false;

			layoutPages();
			invalidate();
			loadVisiblePics();
			
			onScrollFinished();
		}

		@Override
		public void run() {
			long now = SystemClock.uptimeMillis();
			// Time is accumulated only on frames where the clock moved, which keeps lapse positive
			// for the speed division below.
			int lapse = (int) (now - startTime);
			if (lapse > 0) {
				currentTime += lapse;
				startTime = now;

				if (curve.isFinished(currentTime / 1000.0f)) {
					finish();
					return;
				}
				int x = curve.offsetX(currentTime / 1000.0f);
				int y = curve.offsetY(currentTime / 1000.0f);
				int dx = Math.abs(x - lastX);
				int dy = Math.abs(y - lastY);

				if (dx > 0 || dy > 0) {
					// Speed per axis over this frame: 12 px in 16 ms is 750 px/s and keeps
					// filtering off; below 500 on both axes it is turned back on.
					int velX = dx * 1000 / lapse;
					int velY = dy * 1000 / lapse;
					boolean load = stepMode == KIND_FLING;
					filterBitmap = velX < 500 && velY < 500;
					if (velX < 5 && velY < 5 || !scrollBy(x - lastX, y - lastY, load)) {
						finish();
						return;
					}
				}

				lastX = x;
				lastY = y;
			}
			if (HAS_POST_ON_ANIMATION) {
				MangaPageView.this.postOnAnimation(this);
			} else {
				MangaPageView.this.post(this);
			}
		}
	}
	
	/**
	 * Animates pageWidth linearly from its current value to a target about a fixed pivot, calling
	 * zoomAt on each frame.
	 */
	private class ZoomAnimator implements Runnable {
		private boolean running;	
    		private int elapsed;
    		private int startScale;
    		private int targetScale;
    		private int pivotX;
    		private int pivotY;
    		
		private int duration = 320;
		private long startTime;

    		/**
    		 * Example: from 1000 to 1700 over 320 ms, 160 ms in gives 1350.
    		 */
    		private int currentScale() {
    			return startScale + (targetScale - startScale) * elapsed / duration;
    		}

    		/**
    		 * Leaves pageWidth wherever the last frame set it.
    		 */
    		public void stop() {
    			removeCallbacks(this);
    			
    			filterBitmap = true;
    			scrollState = 0;
    			running = false;
    		}

    		/**
    		 * Ignored before pageWidth is set or for a zero target; otherwise enters state 4, in
    		 * which onScroll moves nothing.
    		 */
    		public void start(int pivotX, int pivotY, int targetScale, int duration) {
    			if (pageWidth == 0 || targetScale == 0) {
    				return;
    			}
    			removeCallbacks(this);
    			filterBitmap = false;
			scrollState = 4;
    			startTime = SystemClock.uptimeMillis();
    			elapsed = 0;
    			startScale = pageWidth;
			this.targetScale = targetScale;
    			this.pivotX = pivotX;
    			this.pivotY = pivotY;
    			this.duration = duration;
    			running = true;
    			if (HAS_POST_ON_ANIMATION) {
    				MangaPageView.this.postOnAnimation(this);
    			} else {
    				// Without postOnAnimation, frames are spaced 20 ms apart.
    				MangaPageView.this.postDelayed(this, 20);
    			}
    		}

    		public boolean isRunning() {
    			return running;
    		}

    		@Override
    		public void run() {
    			long now = SystemClock.uptimeMillis();
    			int lapse = (int) (now - startTime);
    			if (lapse > 0) {
    				elapsed += lapse;
    				startTime = now;
    				// The last step stops first, which restores state 0, then applies the exact
    				// target so integer interpolation cannot leave the width short.
    				if (elapsed >= duration) {
					stop();
    					MangaPageView.this.zoomAt(pivotX, pivotY, targetScale);
    					return;
    				}
    				int newZoom = currentScale();
    				if (newZoom != pageWidth) {
    					MangaPageView.this.zoomAt(pivotX, pivotY, newZoom);
    				}
    			}
    			if (HAS_POST_ON_ANIMATION) {
    				MangaPageView.this.postOnAnimation(this);
    			} else {
    				MangaPageView.this.postDelayed(this, 20);
    			}
    		}
    }
	
    	// 最近 500 毫秒内是否中止过惯性滚动
    	private boolean isRecentFling() {
    		return SystemClock.uptimeMillis() - lastFlingStopTime < 500;
	}
	
	// 放置页面
    	private void layoutPages() {
		// Brings pageItems in line with the position: records before currentPicNo are recycled or
		// missing ones prepended, then pages are placed top to bottom from offsetY until the
		// content passes 200 px below the view. Records after the last placed page are recycled
		// and a layout pass is requested so onLayout positions the views.
		if (currentPicNo < minPicNo || currentPicNo > maxPicNo)
			return;
		
		if (picProvider == null) {
			return;
		}
		
		int y = offsetY;		
		int viewWidth = getWidth();
		int viewHeight = getHeight();
		
		if (pageWidth == 0) {
			pageWidth = viewWidth;
		}

		// A height of -1 marks records not yet sized in this pass; prepended records get a height
		// in addPageItem and skip the recompute.
		for (int i = 0; i < pageItems.size(); i++) {
			PageItem item = pageItems.get(i);
			item.height = -1;
		}
		
		while (!pageItems.isEmpty()) {
			PageItem firstItem= pageItems.get(0);
			if (currentPicNo < firstItem.picNo) {
				addPageItem(firstItem.picNo - 1, 0);
			} else if (currentPicNo > firstItem.picNo) {
				itemPool.recycle(firstItem);
				pageItems.remove(0);
			} else {
				break;
			}
		}
		
		int i = currentPicNo;
		int topIndex = 0;
		while (true) {
			if (i > maxPicNo) {
				break;
			}
			
			topIndex = i - currentPicNo;
			
			PageItem pageItem = null; //获取页面视图信息
			// topIndex is the position relative to currentPicNo, so record n holds page
			// currentPicNo + n.
			if (topIndex < pageItems.size()) {
				pageItem = pageItems.get(topIndex);
			} else {
				pageItem = addPageItem(i, -1);
			}
			
			//获取页面
			ReaderTypes.PageItem pic = getCachedPic(i);
			
			if (pageItem.height < 0) {
				// The cached page decides the view type: a type 1 page brings its own view,
				// attached if it has no parent, while a type 0 page gets a recycled PageItemView
				// at the record's position.
				if (pic != null && pic.type != pageItem.type) {
					itemPool.recycle(pageItem);
					pageItem = itemPool.obtain();
					if (pic.type == 1) {
						if (pic.view.getParent() == null) {
							addViewInLayout(pic.view, -1, matchParentParams);
						}
						pageItem.bind(i, pic.view, 1);
					} else {
						PageItemView v = viewRecycler.obtain();
						v.setPicNo(i);
						attachViewToParent(v, topIndex, matchParentParams);
						pageItem.bind(i, v, 0);
					}
					pageItems.set(topIndex, pageItem);
				}

				ReaderTypes.PageSlice slice = picProvider.getSlice(i);
				int w = (pageItem.type == 1) ? viewWidth : pageWidth;
				int h = slice.width == 0 ? 0 : w * slice.height / slice.width;
				pageItem.height = h;
			}
			
			// Image views get the cached entry, or null so they draw a placeholder.
			if (pageItem.type == 0) {
				PageItemView view = (PageItemView) pageItem.view;
				view.setPicEntry(pic);
			}
			
			pageItem.top = y;
			y += pageItem.height + gap;
			i++;
			
			// Example: in a 1000 px view placement stops once the next top would be at 1200 or
			// more.
			if (y >= viewHeight + 200) {
				break; 
			}
		}
		
		// topIndex still holds the last placed record, so everything after it is released.
		for (int j = topIndex + 1; j < pageItems.size(); ) {			
			PageItem item = pageItems.get(j);
			itemPool.recycle(item);
			pageItems.remove(j);
		}
		requestLayout();
	}
	
	/**
	 * Builds a record for pageNo, hosting the cached page's own view when the slice index is 1 and
	 * that view exists, else a recycled PageItemView; index -1 appends to both the children and
	 * pageItems, 0 prepends. The height is set at once from the slice.
	 */
	private PageItem addPageItem(int pageNo, int index) {
		boolean done = false;		
		PageItem pageItem = itemPool.obtain();
		
		ReaderTypes.PageSlice slice = picProvider.getSlice(pageNo);
		if (slice.index == 1) {
			ReaderTypes.PageItem pic = getCachedPic(pageNo);
			if (pic != null && pic.view != null) {
				if (pic.view.getParent() == null) {
					addViewInLayout(pic.view, -1, matchParentParams);
				}
				pageItem.bind(pageNo, pic.view, 1);
				done = true;
			}
		}
		
		if (!done) {
			PageItemView view = viewRecycler.obtain();
			view.setPicNo(pageNo);
			addViewInLayout(view, index, matchParentParams);
			pageItem.bind(pageNo, view, 0);
		}
		
		int w = (pageItem.type == 1) ? getWidth() : pageWidth;
		int h = slice.width == 0 ? 0 : w * slice.height / slice.width;
		pageItem.height = h;
		
		if(index < 0) {
			pageItems.add(pageItem);
		} else {
			pageItems.add(index, pageItem);
		}
		return pageItem;
	}
}

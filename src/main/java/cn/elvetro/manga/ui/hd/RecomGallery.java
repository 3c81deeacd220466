/*
 * Endless carousel of recommendation items: the adapter reports Integer.MAX_VALUE positions and
 * maps each one to items by modulo. AutoScrollTask steps one item right by a simulated DPAD key
 * and re-posts itself on handler every autoScrollDelay ms. A touch-down stops auto-scrolling and
 * lifting the finger restarts it at 5000 ms. Flings move exactly one item, and taps report only
 * the centered item to RecomGalleryListener. Item views come from the optional RecomViewFactory.
 */
package cn.elvetro.manga.ui.hd;

import android.content.Context;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;

import cn.elvetro.manga.logic.RecomItem;
import cn.elvetro.manga.util.DisplayUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RecomGallery extends Gallery {
	
	public static class RecomItemView {		
	}
	
	public interface RecomViewFactory {
		View createItemView(int index, View convertView, RecomItemView itemView, ViewGroup parent);		
	}
	
	public interface RecomGalleryListener {
		void onRecomClicked(View itemView, int index, RecomItem recomItem);	
	}
	
	class AutoScrollTask implements Runnable {
		@Override
		public void run() {
			// Stops re-posting once the selection is one step from the adapter's end.
			if(Integer.MAX_VALUE-1 > getSelectedItemPosition()){
				onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, null);
				handler.postDelayed(autoScrollTask, autoScrollDelay);
			}
		}		
	}
	
	class RecomItemClickListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			int selPosition = getSelectedItemPosition();
			// Only a tap on the selected item is reported; the listener gets the position folded
			// into items by modulo. Example: 5 items and position 362880003 give index 3.
			if(recomListener!=null && position==selPosition){
				int index = position % items.size();
				recomListener.onRecomClicked(view, index, items.get(index));
			}
		}		
	}
	
	class RecomAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return Integer.MAX_VALUE;
		}

		@Override
		public Object getItem(int position) {
			Object o = null;
			int index = position % items.size();
			if(index >= 0){
				o = items.get(index);
			}
			return o;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			
			int index = position % items.size();
			if(viewFactory != null) {
				// With no factory set, the recycled convertView (or null) is returned unchanged.
				view = viewFactory.createItemView(index, convertView, (RecomItemView) items.get(index), RecomGallery.this);
			}

			return view;
		}		
	}
	
	private Handler handler;
	private int itemSpacing;
	private List<RecomItem> items = new ArrayList<RecomItem>();
	private RecomAdapter adapter;
	private RecomViewFactory viewFactory;
	
	private boolean autoScrolling;
	private boolean touching = false;
	private Runnable autoScrollTask;
	private int autoScrollDelay = 5000;
	
	private RecomGalleryListener recomListener;
	
	public RecomGallery(Context context) {
		super(context);
		init(context);
	}

    private void init(Context context) {
    	itemSpacing = DisplayUtil.dipToPx(40, context);
    	
		adapter = new RecomAdapter();
        setAdapter(adapter);
                
        // The adapter maps every position by modulo, so this fixed starting position still lands
        // on a real item.
        setSelection(362880000);
        // Negative spacing makes neighbouring items overlap by 40 dp.
        setSpacing(-itemSpacing);
        setSoundEffectsEnabled(false);     
        
        setOnItemClickListener(new RecomItemClickListener());
        
        handler = new Handler();
        autoScrollTask = new AutoScrollTask();
    }
    
    public void clear() {
    	items.clear();
    	handler.removeCallbacks(autoScrollTask);
    }
    
    public void startAutoScroll(int delayMillis) {
	    // The autoScrolling flag keeps repeated calls from posting the task more than once.
	    if(!autoScrolling){
	    	autoScrolling = true;	    	
	    	autoScrollDelay = delayMillis;
	    	handler.postDelayed(autoScrollTask, autoScrollDelay);
	    }
    }
    
    public void startAutoScrollDefault() {
    	startAutoScroll(5000);
    }
    
    public void stopAutoScroll() {
    	autoScrolling = false;
    	handler.removeCallbacks(autoScrollTask);
    }
    
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
    	switch(event.getAction()) {
	    	case MotionEvent.ACTION_DOWN:
	    		// The touching flag makes only a gesture that began here restart scrolling on up
	    		// or cancel.
	    		touching = true;
	    		stopAutoScroll();
	    		break;
	    	case MotionEvent.ACTION_UP:
	    	case MotionEvent.ACTION_CANCEL:
	    		if(touching) {
		    		touching = false;
		    		startAutoScrollDefault();
	    		}		    		
	    		break;
    	}
    	return super.dispatchTouchEvent(event);
    }
	
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		int keyCode;
		// A rightward drag selects the previous item (DPAD_LEFT), any other drag the next;
		// returning true stops Gallery's own fling, so a fling moves one item.
		if (e2.getX() > e1.getX()) { 
			keyCode = KeyEvent.KEYCODE_DPAD_LEFT; 
		} else { 
			keyCode = KeyEvent.KEYCODE_DPAD_RIGHT; 
		}
		onKeyDown(keyCode, null);
		
		return true;
	}
	
	public void setItems(RecomItem[]items) {
		this.items.clear();
		Collections.addAll(this.items, items);
		adapter.notifyDataSetChanged();
	}
	
	public void setRecomGalleryListener(RecomGalleryListener listener) {
		recomListener = listener;
	}
	
	public void setViewFactory(RecomViewFactory viewFactory) {
		this.viewFactory = viewFactory;
	}

}

/*
 * A title bar built from an inflated layout that holds an up icon, a title and an action icon,
 * configured through styled attributes and setters. The three-argument constructor inflates the
 * children first, then applies icons, titles and tint from the TopBar styleable. Clicks on the up
 * and action icons go through one shared ClickHandler, which forwards them to the listener set
 * with setOnTopBarClickListener.
 */
package cn.elvetro.manga.md.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.elvetro.manga.ui.R;

public class TopBar extends RelativeLayout {
	/**
	 * Callbacks for the two clickable icons; a click is dropped when no listener is registered.
	 */
	public interface OnTopBarClickListener {
		public void onUpClick();
		public void onActClick();
	}
	
	private ImageView upView;
	private TextView titleView;
	private ImageView actView;
	private LinearLayout actLayout;
	/**
	 * One handler is shared by both icons and tells them apart by view id.
	 */
	private ClickHandler clickHandler = new ClickHandler();
	private OnTopBarClickListener listener;
	
	/**
	 * Does not inflate the layout, so the child view fields stay null.
	 */
	public TopBar(Context context) {
		super(context);
	}
	
	public TopBar(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public TopBar(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		// Must run before the attributes are applied, since every setter below writes into the
		// inflated children.
		initViews();

		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TopBar, defStyleAttr, 0);
		
		int upIconId = a.getResourceId(3, 0);
		setUpIcon(upIconId);
		
		String upTitle = a.getString(4);
		if (!TextUtils.isEmpty(upTitle)) {
			// The up title is applied before the title, and both write the same TextView, so when
			// both attributes are set the centered title wins.
			setUpTitle(upTitle);
		}
		
		String title = a.getString(2);
		if (!TextUtils.isEmpty(title)) {
			setTitle(title);
		}
		
		int actIcon = a.getResourceId(0, 0);
		setActIcon(actIcon);
		
		// The default tint comes from a color resource and is used unless the tint attribute is
		// present.
		int tintColor = getResources().getColor(cn.elvetro.wbk.ui.R.color.primary_light_1);
		tintColor = a.getColor(1, tintColor);
		setTintColor(tintColor);
		
		a.recycle();
	}
	
	private void initViews() {
        LayoutInflater.from(getContext()).inflate(cn.elvetro.wbk.ui.R.layout.view_top_bar, this);
        upView = (ImageView) findViewById(cn.elvetro.wbk.ui.R.id.up);
		titleView = (TextView) findViewById(cn.elvetro.wbk.ui.R.id.title);
		actView = (ImageView) findViewById(cn.elvetro.wbk.ui.R.id.act);
		actLayout = (LinearLayout) findViewById(cn.elvetro.wbk.ui.R.id.act_layout);
		
	}
	
	public ImageView getActView() {
		return actView;
	}
	
	public TextView getTitleView() {
		return titleView;
	}
	
	public ImageView getUpView() {
		return upView;
	}
	
	/**
	 * A zero id is ignored, which leaves the action icon's visibility and clicks as the layout
	 * defines them; only a non-zero id shows the icon and makes it clickable.
	 */
	public void setActIcon(int actIcon) {
		if (actIcon != 0) {
			actView.setImageResource(actIcon);
			actView.setVisibility(VISIBLE);
			actView.setOnClickListener(clickHandler);
		}
	}
	
	/**
	 * Alpha is a fraction from 0 to 1, scaled to the drawable's 0–255 range: 0.5 becomes (int)
	 * 127.5 = 127. Without a background nothing happens.
	 */
	public void setBackgroundAlpha(float alpha) {
		Drawable background = getBackground();
		if (background != null) {
			background.setAlpha((int) (alpha*255));
		}
	}
	
	public void setOnTopBarClickListener(OnTopBarClickListener listener) {
		this.listener = listener;
	}
	
	public void setTintColor(int tintColor) {
		upView.setColorFilter(tintColor);
		titleView.setTextColor(tintColor);
		actView.setColorFilter(tintColor);
	}
	
	public void setTitle(int title) {
        setTitle(getContext().getString(title));
    }
    public void setTitle(String title) {
    	titleView.setText(title);
    	titleView.setGravity(Gravity.CENTER);
    }
	
    /**
     * Replaces all padding, leaving left, right and bottom at zero.
     */
    public void setTopSpace(int topSpace) {
    	this.setPadding(0, topSpace, 0, 0);
    }
    
    /**
     * Unlike setActIcon, this applies any id, including zero, and always attaches the click
     * handler.
     */
    public void setUpIcon(int upIcon) {
		upView.setImageResource(upIcon);
		upView.setOnClickListener(clickHandler);
	}
    
    public void setUpTitle(int upTitle) {
        setUpTitle(getContext().getString(upTitle));
    }
    /**
     * Shares titleView with setTitle; only vertical centering is applied here, so the text stays
     * at the start.
     */
    public void setUpTitle(String upTitle) {
    	titleView.setText(upTitle);
    	titleView.setGravity(Gravity.CENTER_VERTICAL);
    }
	
	/**
	 * Maps the clicked view id to the matching callback. The listener is read at click time, so it
	 * can be set or replaced after construction.
	 */
	class ClickHandler implements OnClickListener {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case cn.elvetro.wbk.ui.R.id.up:
				if (listener != null) {
					listener.onUpClick();
				}
				break;
				
			case cn.elvetro.wbk.ui.R.id.act:
				if (listener != null) {
					listener.onActClick();
				}
				break;
				
				default:
					break;
			}
		}
	}
}

/*
 * A full-screen overlay that starts hidden and, once shown, displays one of three panes: loading
 * (an animated image for style 0, a spinner otherwise), an error message with a retry button and a
 * network-check link, or an empty view. Each show method makes the box visible and hides the other
 * two panes; hide makes the whole box gone. Retry clicks pass the index given to showErrorMsg to
 * the listener set with setIDownloadStatusBoxBtn.
 */
package cn.elvetro.manga.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.elvetro.common.widget.EmptyView;
import cn.elvetro.manga.util.DisplayUtil;

public class ViewDownloadStatusBox extends RelativeLayout
	implements View.OnClickListener
{
	public interface IDownloadStatusBoxBtn {
		void onRetry(int index);
	}

	/** The name most screens implement the retry callback under. */
	public interface RetryListener extends IDownloadStatusBoxBtn {
	}
	
	private LinearLayout loadingBox;
	private TextView loadingText;
	private ProgressBar loadingCircle;
	private ImageView loadingGif;
	private TextView errorText;
	private LinearLayout errorBox;
	private TextView checkNetworkText;
	private Button retryButton;
	private EmptyView emptyView;
	private IDownloadStatusBoxBtn idsBtnListener;

	/**
	 * Needs API 21, where the four-argument RelativeLayout constructor exists; every constructor
	 * ends in initViews.
	 */
	@TargetApi(21)
	public ViewDownloadStatusBox(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		initViews();
	}

	public ViewDownloadStatusBox(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initViews();
	}

	public ViewDownloadStatusBox(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews();
	}

	public ViewDownloadStatusBox(Context context) {
		super(context);
		initViews();
	}

	/*
     * Inflates the layout and looks up the child views.
     */
    private void initViews() {
        // Inflating with this box as root attaches the layout's views to it, so the findViewById
        // lookups below search this box.
        LayoutInflater.from(getContext()).inflate(R.layout.layout_download_state_box, this);

        int defaultPaddingY = DisplayUtil.dipToPx(20.0F, getContext());
        int defaultHorizontalPadding = DisplayUtil.dipToPx(30.0F, getContext());

        // The box stays gone until a show method runs; being clickable makes it consume taps
        // instead of letting them reach views behind it. Padding is 20 dp top and bottom and 30 dp
        // left and right, converted to pixels for the current density.
        this.setVisibility(View.GONE);
        this.setClickable(true);
        this.setPadding(defaultHorizontalPadding, defaultPaddingY, defaultHorizontalPadding, defaultPaddingY);
        this.setBackgroundColor(getResources().getColor(R.color.bg_main));

        loadingBox = (LinearLayout) findViewById(R.id.loading_box);
        loadingText = (TextView) findViewById(R.id.loading_text);
        loadingGif = (ImageView) findViewById(R.id.loading_gif);
        loadingCircle = (ProgressBar) findViewById(R.id.loading_circle);

        errorBox = (LinearLayout) findViewById(R.id.downLoadErrMsgBox);
        errorText = (TextView) findViewById(R.id.downLoadErrText);
        retryButton = (Button) findViewById(R.id.btnListLoadErr);
        checkNetworkText = (TextView)findViewById(R.id.checkNetwork);
        emptyView = (EmptyView) findViewById(R.id.empty_view);
	}
    
	/**
     * Does nothing.
     */
	@Deprecated
    public void reset() {
    }
    
    public void showLoadingRes(int style, int resId) {
    	showLoadingText(style, getResources().getString(resId));
    }
    
    public void showErrorRes(int errRes, int retryRes, final int retryIndex) {
        showErrorMsg(getContext().getString(errRes),
                getContext().getString(retryRes), retryIndex);
    }
    
    public void showLoadingText(int style, String loadingMsg) {
    	this.setVisibility(View.VISIBLE);
		this.setBackgroundResource(R.color.bg_main);
		loadingBox.setVisibility(View.VISIBLE);
		// Style 0 shows the animated image; any other value shows the spinner.
		if (style == 0) {
			loadingGif.setVisibility(View.VISIBLE);
			loadingCircle.setVisibility(View.GONE);
		} else {
			loadingGif.setVisibility(View.GONE);
			loadingCircle.setVisibility(View.VISIBLE);
		}
		errorBox.setVisibility(View.GONE);
		emptyView.setVisibility(View.GONE);
		// A null message falls back to the generic loading string, which is how showDefaultLoading
		// gets its text.
		this.loadingText.setText(loadingMsg != null ? loadingMsg : getContext().getString(R.string.loading));
    }

    public void showEmpty(CharSequence text) {
    	this.setVisibility(View.VISIBLE);
    	// Empty and error states use bg_base while loading uses bg_main.
    	this.setBackgroundResource(R.color.bg_base);
    	loadingBox.setVisibility(View.GONE);
    	errorBox.setVisibility(View.GONE);
    	emptyView.setVisibility(View.VISIBLE);
        emptyView.setEmptyText(text);
    }
    
    /**
     * Shows a message while loading.
     * 
     * @param msg the message to display.
     */
    public void showLoadingMessage(String msg) {
    	showLoadingText(0, msg);
    }
    
    /**
     * Displays an error message.
     */
    public void showErrorMsg(String msg, String buttonTitle, final int errId) {
    	this.setVisibility(View.VISIBLE);
    	this.setBackgroundResource(R.color.bg_base);
    	loadingBox.setVisibility(View.GONE);
        emptyView.setVisibility(View.GONE);
        errorBox.setVisibility(View.VISIBLE);
        errorText.setText(msg);
        retryButton.setText(buttonTitle);
        // The listener is read at click time, so one set after this call still receives the retry;
        // errId is captured per call, so a later call replaces the index.
        retryButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
			
				if(idsBtnListener != null) {
					idsBtnListener.onRetry(errId);
				}
			}
        	
        });        
        // The network link is routed to this view's onClick.
        checkNetworkText.setOnClickListener(this);
    }
    
    
    /**
     * Does nothing.
     */
    @Deprecated
    public void release() {
    }

    /**
     * Hides this view.
     */
    public void hide() {
        this.setVisibility(View.GONE);
    }
    
    public void showDefaultLoading() {
    	showLoadingMessage(null);
    }
    
	@Override
	public void onClick(View v) {
		// Only the network link is handled; it opens the connection test screen.
		switch (v.getId()) {
		case R.id.checkNetwork:
			Intent conTest = new Intent(getContext(), ActivityNetConnectTest.class);
			getContext().startActivity(conTest);
			break;

		default:
			break;
		}
		
	}

	/**
	 * Stored for retry clicks; while it is null, retry clicks do nothing.
	 */
	public void setIDownloadStatusBoxBtn(IDownloadStatusBoxBtn listener) {
		idsBtnListener = listener;
	}
	
}

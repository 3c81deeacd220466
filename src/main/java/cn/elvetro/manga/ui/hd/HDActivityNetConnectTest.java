/*
 * Sizes a dialog-style window and runs a network connection test using the extra_mid and extra_cid
 * values from the intent. The width is fixed at 366dp. The height is the screen height minus the
 * status bar and a 48dp title bar, capped at 600dp, and it is recomputed on each orientation
 * change.
 */
package cn.elvetro.manga.ui.hd;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.WindowManager;

import cn.elvetro.common.widget.ViewNetConnectTest;
import cn.elvetro.manga.ui.R;
import cn.elvetro.manga.util.DisplayUtil;

public class HDActivityNetConnectTest extends BukaHDBaseActivity {
	private int orientation;
	private int windowWidth;
	private int windowMaxHeight;
	private int titleBarHeight;
	
    private ViewNetConnectTest connectTest;
    
    private void adjustWindowSize(){
    	// The status bar height is read from the platform's own status_bar_height dimension
    	// resource.
    	int statusBarheight = Resources.getSystem().getDimensionPixelSize(Resources.getSystem().getIdentifier( "status_bar_height","dimen", "android"));
    	// Example at 2x density: a 1280px screen minus a 50px status bar and a 96px title gives
    	// 1134px, which is below the 1200px cap and is kept.
    	int height = DisplayUtil.getScreenHeight(this) - statusBarheight - titleBarHeight;
    	if (height > windowMaxHeight) {
    		height = windowMaxHeight;
    	}
    	WindowManager.LayoutParams lp = getWindow().getAttributes();
    	lp.width = windowWidth;
    	lp.height = height;
    	getWindow().setAttributes(lp);
    }
    
    /**
     * The dp sizes are converted to pixels once, before the first sizing, and reused on rotation.
     */
    private void loadDimens() {
    	windowWidth = DisplayUtil.dipToPx(366.0F, this);
    	windowMaxHeight = DisplayUtil.dipToPx(600.0F, this);
    	titleBarHeight = DisplayUtil.dipToPx(48.0F, this);
    	
        orientation = getResources().getConfiguration().orientation;
        
        adjustWindowSize();
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    	super.onConfigurationChanged(newConfig);
        if (orientation != newConfig.orientation) {
        	adjustWindowSize();
            orientation = newConfig.orientation;
        }
    }
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.hd_act_net_connect_test);
        
        loadDimens();
        
        connectTest = (ViewNetConnectTest)findViewById(R.id.network_connect_test);
        connectTest.init();
        connectTest.setDividerColor(R.color.hd_line);
		
		int mid = getIntent().getIntExtra("extra_mid", 0);
		int cid = getIntent().getIntExtra("extra_cid", 0);
		connectTest.startTest(mid, cid);
	}
	
	@Override
	protected void onDestroy() {
		if(connectTest!=null){
			// The test is stopped before the view is released.
			connectTest.stopTest();
			connectTest.release();
		}
		super.onDestroy();
	}
}

/*
 * Base activity for a grid of online manga that subclasses fill by overriding requestPageData and
 * onMangaSelected. onCreate reads the title, func and param extras, sets the layout, and wires the
 * grid to this activity as its data listener. Subclasses call super.onCreate first because they
 * use mangaGrid and the layouts set up there. refreshGrid reloads from the first page through the
 * grid.
 */
package cn.elvetro.manga.ui.hd;

import android.content.res.Configuration;
import android.os.Bundle;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import cn.elvetro.manga.logic.MangaInfo;
import cn.elvetro.manga.ui.R;

public class HDActivityNetMangaGrid extends BukaHDBaseActivity implements HDViewNetMangaGrid.MangaGridListener {

	protected String title;
	protected HDViewNetMangaGrid mangaGrid;
	protected String param;
	protected int func;
	
	private RelativeLayout rootLayout;
	private LinearLayout contentLayout;
	
	private int orientation = Configuration.ORIENTATION_UNDEFINED;
	
    protected void refreshGrid() {
    	mangaGrid.reload();
    }
    
    /**
     * The base version returns null, so nothing is loaded unless a subclass overrides this.
     */
    @Override
    public Object requestPageData(int nextPage) {
        return null;
    }

    @Override
    public void onMangaSelected(MangaInfo manga) {
    }
    
	/**
	 * Inflates the given layout into the content column at index 0, above the grid.
	 */
	public void addTopBarLayout(int resId) {
		LinearLayout layout = this.getContentLayout();
		layout.addView(getLayoutInflater().inflate(resId, layout, false), 0);
	}
	
	public LinearLayout getContentLayout() {
		return contentLayout;
	}
	
	public RelativeLayout getRootLayout() {
		return rootLayout;
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
        // Only a real rotation resets the column count from the hd_manga_grid_num_columns
        // resource.
        if (orientation != newConfig.orientation) {
        	mangaGrid.setNumColumns(getResources().getInteger(R.integer.hd_manga_grid_num_columns));
            orientation = newConfig.orientation;
        }
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.hd_act_net_manga_grid);
		orientation = getResources().getConfiguration().orientation;
		title = getIntent().getStringExtra("title");
		func = getIntent().getIntExtra("func", 0);
        param = getIntent().getStringExtra("param");
		
        mangaGrid = (HDViewNetMangaGrid) findViewById(R.id.layout_manga_grid);
        // The grid is given a null adapter here; items come in through requestPageData.
        mangaGrid.init((BaseAdapter)null);
        mangaGrid.setIViewNetBaseGrid(this);
        rootLayout = (RelativeLayout) findViewById(R.id.layout_root);
        contentLayout = (LinearLayout) findViewById(R.id.layout_net_manga_grid);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		mangaGrid.release();
	}
}

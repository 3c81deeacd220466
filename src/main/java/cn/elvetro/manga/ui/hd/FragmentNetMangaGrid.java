/*
 * Abstract base for screens that show a network-loaded manga grid under a back button labelled
 * with the "title" argument. onCreateView inflates the layout, registers this fragment as the
 * grid's listeners and starts the first reload. The grid reports a chosen manga to
 * onMangaSelected, which passes it on to an optional MangaSelectListener. Subclasses override the
 * empty hooks for the back click, empty list, load start and finish. The grid reference is valid
 * only between onCreateView and onDestroyView, where it is released and cleared.
 */
package cn.elvetro.manga.ui.hd;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;

import cn.elvetro.manga.logic.MangaInfo;
import cn.elvetro.manga.ui.R;

public abstract class FragmentNetMangaGrid extends BukaHDBaseFragment
    implements View.OnClickListener, HDViewAsyncBaseGrid.AsyncGridListener, HDViewNetMangaGrid.MangaGridListener
{
    public interface MangaSelectListener
    {
        public void onMangaSelected(MangaInfo manga);
    }
    
    protected String title = "";
    protected HDViewNetMangaGrid mangaGrid;
    /**
     * Last orientation seen in onConfigurationChanged; because it starts as undefined, the first
     * real change always recomputes the column count.
     */
    private int orientation = Configuration.ORIENTATION_UNDEFINED;

    private MangaSelectListener mangaSelectListener;
    
    protected void onBackClicked()
    {
    }
    
    @Override
    public void onEmpty()
    {
    }

    @Override
    public void onLoadStart()
    {
    }

    @Override
    public void onFinish()
    {
    }
    
    @Override
    public void onMangaSelected(MangaInfo manga)
    {
        // With no listener set, the selection is silently dropped.
        if (mangaSelectListener != null)
            mangaSelectListener.onMangaSelected(manga);
    }
    
    public void setMangaSelectListener(MangaSelectListener listener)
    {
        mangaSelectListener = listener;
    }
    
    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
        case R.id.back_btn:
            onBackClicked();
            break;
        }
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        // Only an actual orientation change triggers a relayout; getResources() resolves against
        // the new configuration, so an orientation-qualified column count takes effect here.
        if (orientation != newConfig.orientation)
        {
            orientation = newConfig.orientation;
            mangaGrid.setNumColumns(getResources().getInteger(R.integer.hd_dialog_manga_grid_num_columns));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();

        if (args != null && args.containsKey("title"))
            title = args.getString("title");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.hd_fragment_net_manga_grid, container, false);
        
        Button titleButton = (Button) view.findViewById(R.id.back_btn);
        titleButton.setText(title);
        titleButton.setOnClickListener(this);

        mangaGrid = (HDViewNetMangaGrid) view.findViewById(R.id.manga_grid);
        // The grid starts without an adapter, and this fragment is registered as both its grid and
        // async listeners, so loading events reach the hooks above.
        mangaGrid.init((BaseAdapter) null);
        mangaGrid.setIViewNetBaseGrid(this);
        mangaGrid.setViewAsyncGridListener(this);
        
        mangaGrid.setNumColumns(getActivity().getResources().getInteger(R.integer.hd_dialog_manga_grid_num_columns));

        // Loading starts right after setup so the grid fills on first display.
        mangaGrid.reload();

        return view;
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();

        // Releasing and clearing the grid here means onConfigurationChanged must not run without a
        // view.
        if (mangaGrid != null)
        {
            mangaGrid.release();
            mangaGrid = null;
        }
    }
}

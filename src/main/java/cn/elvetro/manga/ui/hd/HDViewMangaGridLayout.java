/*
 * A grid of manga cards built on HDViewBaseGridLayout, which this class feeds through its
 * getLength and createItemView overrides. setMangas copies the given array into the internal list
 * and calls rebuildRows. Each card shows the name, author, last-chapter text and rating, with the
 * origin and finish fields choosing how name and last chapter are formatted. A single
 * ItemClickListener maps a card's position tag back into the current list and notifies the
 * MangaClickListener. Logos load only when a BitmapLoader was set before cards are created.
 */
package cn.elvetro.manga.ui.hd;

import android.content.Context;
import android.text.Html;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import cn.elvetro.manga.logic.MangaInfo;
import cn.elvetro.manga.logic.BitmapLoader;
import cn.elvetro.manga.ui.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class HDViewMangaGridLayout extends HDViewBaseGridLayout {

	public interface MangaClickListener {
		void onMangaClick(final View v, final MangaInfo manga);
	}
	
	/**
	 * The position tag set in createItemView is looked up in the list as it stands at click time.
	 */
	class ItemClickListener implements OnClickListener {

		@Override
		public void onClick(View v) {
			int position = (Integer)v.getTag();
			MangaInfo manga = mangas.get(position);
			if(manga!= null && listener!=null) {
				listener.onMangaClick(v, manga);
			}
		}
		
	}

	private List<MangaInfo> mangas = new ArrayList<MangaInfo>();
	/**
	 * createItemView returns the stored view for any position inside this list's size instead of
	 * inflating a new card.
	 */
	private List<View> cachedViews = new ArrayList<View>();
	private ItemClickListener itemClickListener;
	private MangaClickListener listener;
	private BitmapLoader logoLoader;
	
	public HDViewMangaGridLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		initListener();
	}
	
	public HDViewMangaGridLayout(Context context) {
		super(context);

		initListener();
	}
	
	private void initListener() {
		itemClickListener = new ItemClickListener();	
	}
	
	@Override
	protected View createItemView(int pos) {
		View view = null;
		if(pos<0 || pos>=cachedViews.size()) {
			MangaInfo manga = mangas.get(pos);
			
			LayoutInflater inflater = LayoutInflater.from(getContext());
			view = inflater.inflate(R.layout.hd_item_net_manga, null);
			
			ImageView logoView = ((ImageView)view.findViewById(R.id.logo));
			TextView nameView = ((TextView)view.findViewById(R.id.name));
			TextView authorView = ((TextView)view.findViewById(R.id.author));
			TextView lastChapterView = ((TextView)view.findViewById(R.id.last_chapter));
			RatingBar ratingBar = ((RatingBar)view.findViewById(R.id.ratingBar));
			
			View lineView = view.findViewById(R.id.line);
			
			//name
			//lastChapter
			String name = manga.name; 
			String lastChapter = manga.lastUp;
			// Origin 0: a finished manga gets the finished name format and finished text,
			// otherwise the last update is formatted. Origin 1 gets the outer-resource title.
			// Other origins show the raw name and lastUp.
			if(manga.origin ==  0) {
				if(manga.finish == 1) {
					name = String.format(getContext().getString(R.string.hd_detail_mangaName_Finished), manga.name);
					lastChapter = getContext().getString(R.string.hd_manga_finished);
				}
				else {
					lastChapter = String.format(getContext().getString(R.string.historyUpDate)
							, manga.lastUp);	
				}
			}
			else if(manga.origin == 1) {
				name = String.format(getContext().getString(R.string.detailOuterResourceTitle), manga.name);
			}
			
			nameView.setText(Html.fromHtml(name));
			authorView.setText(manga.author);
			lastChapterView.setText(lastChapter);
	        
			ratingBar.setNumStars(5);
			// Rate is on a 0–100 scale, e.g. 90 → 4.5 of 5 stars.
			ratingBar.setRating(manga.rate/20.0f);
			
			// Count of shown cards, capped at maxLine*numColumns. Cards on the last shown row hide
			// the divider, e.g. with 3 columns, 2 lines and 10 mangas the size is 6, the last row
			// is (6-1)/3 = 1, so positions 3–5 have no line.
			int size = mangas.size();
			size = (size<(getMaxLine()*getNumColumns()))?size:(getMaxLine()*getNumColumns());
			if(pos/getNumColumns() == (size-1)/getNumColumns()) {
				lineView.setVisibility(View.GONE);
			}
			else {
				lineView.setVisibility(View.VISIBLE);
			}
			
			//logo
			if(logoLoader!=null) {
				logoLoader.loadImage(manga.mid, manga.logoPath, logoView);
			}

			// Read back by ItemClickListener to find the manga.
			view.setTag(Integer.valueOf(pos));
			view.setOnClickListener(itemClickListener);
		}
		else {
			view = cachedViews.get(pos);
		}
		return view;
	}
	

	public void onFinish() {
		
	}
	
	@Override
	protected int getLength() {
		return mangas.size();
	}
	
	public void setLoadLogo(BitmapLoader logoLoader) {
		this.logoLoader = logoLoader;
	}
	
	public void setMangaGridLayoutListener(MangaClickListener listener) {
		this.listener = listener;
	}

	/**
	 * Replaces the whole list, then rebuilds the rows from it.
	 */
	public void setMangas(MangaInfo mangas[]) {
		this.mangas.clear();
		Collections.addAll(this.mangas, mangas);
		
		this.rebuildRows();
	}
}

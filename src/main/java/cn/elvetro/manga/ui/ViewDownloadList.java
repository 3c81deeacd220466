/*
 * Shows a comic's chapter downloads in a list with two modes, sharing items, selectableItems,
 * selectedIds and editing with the inner adapter. In normal mode each row in items shows progress,
 * a read label once finished, and a pause, continue or waiting label whose clicks go to the
 * ReaderCallback. In edit mode only paused, errored or complete rows appear, each with a select
 * icon that adds or removes its chapter id in selectedIds. Callers add rows with addItem, attach
 * the adapter with initAdapter, then push changes through setItemStatus, updateItemProgress or
 * setStatusAll; toggleEditMode switches modes.
 */
package cn.elvetro.manga.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.elvetro.manga.util.FileSizeFormatter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ViewDownloadList extends ListView {

	/**
	 * Binds rows from selectableItems while editing and from items otherwise, so a mode switch
	 * needs notifyDataSetChanged for the count and the bound rows to agree.
	 */
	private class DownloadAdapter extends BaseAdapter {
		private Context context;
		
		public DownloadAdapter(Context context) {
			super();
			this.context = context;
		}
		
		@Override
		public int getCount() {
			// While editing, the count is the number of selectable rows, not all rows; for example
			// 5 items of which 2 are complete give 2 rows.
			if(editing) {
				return selectableItems != null ? selectableItems.size() : 0;
			} else {
				return items != null ? items.size() : 0;
			}
		}

		@Override
		public Object getItem(int position) {
			return items!=null && items.size() != 0 ? items.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Inflating once and caching the child lookups in a ViewHolder tag lets recycled rows
			// skip findViewById on later binds.
			if(convertView==null) {
				convertView=LayoutInflater.from(this.context).inflate(R.layout.listitemdownload,null);

				holder = new ViewHolder();
				holder.infoBox=(LinearLayout)convertView.findViewById(R.id.dItemInfoBox);
				holder.selectIcon = (ImageView)convertView.findViewById(R.id.iv_item_select);
				holder.chapterView=(TextView)convertView.findViewById(R.id.dItemChapter);
				holder.titleView=(TextView)convertView.findViewById(R.id.dItemTitle);
				holder.progressText=(TextView)convertView.findViewById(R.id.dItemProgText);
				holder.progressBar=(ProgressBar)convertView.findViewById(R.id.dItemProg);
                holder.readText = (TextView) convertView.findViewById(R.id.tv_read);
                holder.downloadText = (TextView) convertView.findViewById(R.id.tv_download);
				convertView.setTag(holder);
			} else {
				// Get the ViewHolder back to get fast access to the TextViews
				holder = (ViewHolder) convertView.getTag();
			}

			// Set the text for the views according to the data for this item
			DownloadItem data = null;
			if(editing) {
				data = selectableItems.get(position);
			} else {
				data = items.get(position);
			}
			
			// The "layout_" plus chapter id tag is what updateItemViews later searches for with
			// findViewWithTag to redraw one row in place.
			holder.infoBox.setTag("layout_" + data.chapterId);
			holder.chapterView.setText(data.chapterLabel);
			holder.titleView.setText(data.chapterTitle);
			
			long done = data.done;
			long total = data.total;
			int status = data.status;
			String status_text = data.statusText;
			int progType = data.progressType;

			// Progress types 0 and 1 print raw counts, so done 3 of total 10 shows as "3/10"
			// followed by the status text; other types print both values through
			// FileSizeFormatter.formatBytes.
			if(progType == 0 || progType == 1) {
				holder.progressText.setText(String.format("%d/%d %s", done, total, status_text));
			} else {
				holder.progressText.setText(String.format("%s/%s %s", FileSizeFormatter.formatBytes(done),
						FileSizeFormatter.formatBytes(total), status_text));
			}
			// The long total is narrowed to int for the bar's maximum.
			holder.progressBar.setMax((int) total);

			if (editing) {
				// Listeners are set again on every bind because a recycled row may still hold one
				// for another item; the captured holder and item tie this click to this row's icon
				// and chapter.
				final ViewHolder capturedHolder = holder;
				final DownloadItem capturedItem = data;

				holder.infoBox.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						toggleSelect(capturedHolder.selectIcon, capturedItem);
					}

				});
				
				holder.progressBar.setVisibility(View.GONE);
				holder.downloadText.setVisibility(View.GONE);
				holder.readText.setVisibility(View.GONE);
				holder.selectIcon.setVisibility(View.VISIBLE);
				
				// The checked state is read from selectedIds by chapter id, so it survives
				// recycling; the icon tag mirrors the drawable so toggleSelect can tell which
				// state is shown.
				if (selectedIds.get(data.chapterId) != null) {
					holder.selectIcon.setImageResource(R.drawable.ic_item_selected);
					holder.selectIcon.setTag(R.drawable.ic_item_selected);
				} else {
					holder.selectIcon.setImageResource(R.drawable.ic_item_unselected);
					holder.selectIcon.setTag(R.drawable.ic_item_unselected);
				}
				
			} else {
				holder.selectIcon.setVisibility(View.GONE);
				
                // A row counts as finished when done equals total or its status text is the
                // complete string; for example done 10 of total 10, or status 3 even with done
                // below total.
                if (total == done || status_text.equals(getResources().getString(R.string.dlMarComplete))) {
                    holder.progressBar.setSecondaryProgress(0);
                    // Finished rows put done in the primary progress and hide the bar; unfinished
                    // rows put done in the secondary progress with the primary at 0.
                    holder.progressBar.setProgress((int) done);
                    holder.progressBar.setVisibility(View.GONE);
                    holder.downloadText.setVisibility(View.GONE);
                    // The read label stays hidden only for a row with nothing done whose status is
                    // not complete, such as total 0 and done 0 while waiting.
                    if (done == 0 && !status_text.equals(getResources().getString(R.string.dlMarComplete))) {
                        holder.readText.setVisibility(View.GONE);
                    } else {
                        holder.readText.setVisibility(View.VISIBLE);
                    }

                } else {
                    holder.progressBar.setSecondaryProgress((int) done);
                    holder.progressBar.setProgress(0);
                    holder.progressBar.setVisibility(View.VISIBLE);
                    holder.downloadText.setVisibility(View.VISIBLE);
                    holder.readText.setVisibility(View.GONE);
                }
                if (clickCallback != null) {
                    final DownloadItem capturedItem = data;
                    // The row click reports the chapter id, status, label and group name of the
                    // item bound at this moment.
                    holder.infoBox.setOnClickListener(new OnClickListener() {
                        public void onClick(View v) {
                            clickCallback.onChapterInfo(capturedItem.chapterId, capturedItem.status, capturedItem.chapterLabel, capturedItem.groupName);
                        }
                    });
                }

                holder.selectIcon.setVisibility(View.GONE);

                // Downloading and complete show the pause label, waiting shows waiting, anything
                // else shows continue; every status but pausing re-enables the button that
                // bindPauseButton disables on click.
                if(2 == status || 3 == status){
                    setTextPause(holder.downloadText);
                }else if(1 == status){
                    setTextWaiting(holder.downloadText);
                }else {
                    setTextContinue(holder.downloadText);
                    if(4 == status){
                        holder.downloadText.setEnabled(true);
                    }
                }

                if(100 != status){
                    holder.downloadText.setEnabled(true);
                }

                // The status kept in the tag is what bindPauseButton's click handler reads to
                // choose between its two branches.
                holder.downloadText.setTag(status);
                bindPauseButton(holder.downloadText, data);
            }
			return convertView;
		}

	}
        
	private class ViewHolder {
		public LinearLayout infoBox;
		public ImageView selectIcon;
		public TextView chapterView;
		public TextView titleView;
		public TextView progressText;
		public ProgressBar progressBar;
        public TextView downloadText;
        public TextView readText;
	}
        
    /**
     * Receives row clicks, pause-label clicks and selection counts; each use checks it for null,
     * so it may stay unset.
     */
    private ReaderCallback clickCallback = null;

	/*
	 * Status codes: 1 waiting, 2 downloading, 3 complete, 4 paused, 5 error, 100 pausing.
	 * Progress types 0 and 1 count items; any other type counts bytes.
	 */
	public class DownloadItem {
		/**
		 * statusText is derived from status and changes together with it through setStatus.
		 */
		private int status;
		private String statusText;
		public int comicId;
		public int chapterId;
		public int order;
		public long total;
		public long done;
        public String groupName;
        public String chapterLabel;
        public String chapterTitle;
		private int progressType;

		/**
		 * Takes total and done as int and widens them to long; the status goes through setStatus
		 * so the text matches it from the start.
		 */
		public DownloadItem(int comicId, int chapterId, int order, int total, int done, int status, String groupName, String chapterLabel, String chapterTitle, int progressType) {
			super();
			this.comicId = comicId;
			this.chapterId = chapterId;
			this.order = order;
			this.total = total;
			this.done = done;
			setStatus(status);
			this.groupName = groupName;
			this.chapterLabel = chapterLabel;
			this.chapterTitle = chapterTitle;
			this.progressType = progressType;
		}

		/**
		 * Reads string resources through the enclosing view, which is why DownloadItem is an inner
		 * class; unknown codes get the error text just as status 5 does, so status 7 shows as an
		 * error.
		 */
		public void setStatus(int status){
			this.status = status;
			switch(status){
				case 3:
					statusText = getResources().getString(R.string.dlMarComplete);
					break;
				case 5:
					statusText = getResources().getString(R.string.dlMarError);
					break;
				case 100:
					statusText = getResources().getString(R.string.dlMarPausing);
					break;
				case 1:
					statusText = getResources().getString(R.string.dlMarWaiting);
					break;
				case 2:
					statusText = getResources().getString(R.string.dlMarDownloading);
					break;
				case 4:
					statusText = getResources().getString(R.string.dlMarPaused);
					break;
				default:
					statusText = getResources().getString(R.string.dlMarError);
			}

		}
	}
        
    /**
     * Holds every row in insertion order; addItem appends without notifying, so callers must call
     * notifyItemsChanged afterwards.
     */
    private ArrayList<DownloadItem> items = new ArrayList<ViewDownloadList.DownloadItem>();
    private DownloadAdapter adapter;
    /**
     * When true, updateItemProgress redraws the matching visible row directly instead of waiting
     * for the next rebind.
     */
    private boolean needRefreshItem;

    /**
     * Chapter ids currently checked in edit mode; only the keys matter, since every value put is
     * true.
     */
    private HashMap<Integer, Boolean> selectedIds = new HashMap<Integer, Boolean>();
    /**
     * Rows with status 3, 4 or 5, filled by collectSelectable and emptied when edit mode ends or
     * reset runs.
     */
    private ArrayList<DownloadItem> selectableItems = new ArrayList<ViewDownloadList.DownloadItem>();
    /**
     * Switches the adapter between items and selectableItems; changed only by toggleEditMode.
     */
    private boolean editing = false;
    
    private String mangaTitle = "";
    
    /**
     * Only a visible label gets a new listener. A click while the tag holds 2 disables the label,
     * switches it to continue if the item is now pausing and reports the chapter to onError; any
     * other tag sets the pause label and reports the chapter to onPageSelected. The handler reads
     * the item's live status but the tag from the last bind.
     */
    private void bindPauseButton(final TextView pauseText, final DownloadItem item) {

        if(pauseText.getVisibility() == View.VISIBLE){
            pauseText.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    if((Integer)pauseText.getTag() == 2){
                        pauseText.setEnabled(false);
                        if(item.status == 100){
                            setTextContinue(pauseText);
                        }
                        if(clickCallback != null) {
                            clickCallback.onError(item.chapterId);
                        }
                    }else{
                        setTextPause(pauseText);
                        if(clickCallback != null) {
                            clickCallback.onPageSelected(item.chapterId);
                        }
                    }
                }
            });
        }
    }

    public ViewDownloadList(Context context) {
        super(context);
    }

    public ViewDownloadList(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

	/**
	 * Flips the icon and the selectedIds entry together, then reports the selected count and
	 * whether it equals the size of items; 3 selected of 3 items gives true.
	 */
	private void toggleSelect(ImageView selectIcon, DownloadItem item) {
		if ((Integer)selectIcon.getTag() == R.drawable.ic_item_selected) {
			selectIcon.setImageResource(R.drawable.ic_item_unselected);
			selectIcon.setTag(R.drawable.ic_item_unselected);
			selectedIds.remove(item.chapterId);
		} else {
			selectIcon.setImageResource(R.drawable.ic_item_selected);
			selectIcon.setTag(R.drawable.ic_item_selected);
			selectedIds.put(item.chapterId, true);
		}
        if(clickCallback != null) {
          clickCallback.onLoadingChanged(selectedIds.size(), selectedIds.size() == items.size());
        }
	}
	
	/**
	 * Redraws one row without rebinding the list; if no row tagged "layout_" plus the chapter id
	 * is currently shown, nothing happens. Unlike getView it judges completion only by done equal
	 * to total, and it sets the pause label only for status 2.
	 */
	private void updateItemViews(DownloadItem item) {
		LinearLayout itemBox = (LinearLayout) findViewWithTag("layout_" + item.chapterId);
        if (itemBox != null) {
            TextView progressTextView = (TextView) itemBox.findViewById(R.id.dItemProgText);
            if (progressTextView != null) {
				if(item.progressType == 0
					|| item.progressType == 1){
					progressTextView.setText(String.format("%d/%d %s", item.done, item.total, item.statusText));
				}else {
					progressTextView.setText(String.format("%s/%s %s", FileSizeFormatter.formatBytes(item.done),
						FileSizeFormatter.formatBytes(item.total), item.statusText));
				}

                ProgressBar prog = (ProgressBar) itemBox.findViewById(R.id.dItemProg);
                TextView downloadText = (TextView) itemBox.findViewById(R.id.tv_download);
                TextView readText = (TextView) itemBox.findViewById(R.id.tv_read);
                if (prog != null && downloadText != null && readText != null) {
                    prog.setMax((int) item.total);
                    if (item.total == item.done) {
                        prog.setSecondaryProgress(0);
                        prog.setProgress((int) item.done);
                        prog.setVisibility(View.GONE);
                        downloadText.setVisibility(View.GONE);
                        if (item.done == 0) {
                            readText.setVisibility(View.GONE);
                        } else {
                            readText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        prog.setSecondaryProgress((int) item.done);
                        prog.setProgress(0);
                        prog.setVisibility(View.VISIBLE);
                        downloadText.setVisibility(View.VISIBLE);
                        readText.setVisibility(View.GONE);
                    }

                    if (item.status == 2) {
                        setTextPause(downloadText);
                    }
                    downloadText.setTag(item.status);
                    bindPauseButton(downloadText, item);
                }
			}
		}
	}

    /**
     * Linear scan that returns the first row with the id, or null; with duplicate chapter ids the
     * later rows are never found.
     */
    private DownloadItem findItem(int chapterId) {
        if (items != null) {
            for (DownloadItem it : items) {
                if (it.chapterId == chapterId) {
                    return it;
                }
            }
        }
        return null;
    }

    /**
     * The drawable gets bounds from its minimum size because setCompoundDrawables draws it at the
     * bounds already set.
     */
    private void setTextContinue(TextView textView){
        textView.setText(R.string.download_list_item_continue);
        textView.setTextColor(getResources().getColor(R.color.download_list_item_continue));
        Drawable drawable= getResources().getDrawable(R.drawable.ic_download_continue);
        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
        textView.setCompoundDrawables(null, drawable, null, null);
    }

    private void setTextPause(TextView textView){
        textView.setText(R.string.download_list_item_pause);
        textView.setTextColor(getResources().getColor(R.color.download_list_item_pause));
        Drawable drawable= getResources().getDrawable(R.drawable.ic_download_pause);
        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
        textView.setCompoundDrawables(null, drawable, null, null);
    }

    private void setTextWaiting(TextView textView){
        textView.setText(R.string.download_list_item_waiting);
        textView.setTextColor(getResources().getColor(R.color.download_list_item_waiting));
        Drawable drawable= getResources().getDrawable(R.drawable.ic_download_waiting);
        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
        textView.setCompoundDrawables(null, drawable, null, null);
    }

    /**
     * Returns 0 for an unknown chapter id, a value outside the status codes DownloadItem uses.
     */
    public int getItemStatus(int chapterId) {
        DownloadItem item = findItem(chapterId);
        return item == null ? 0 : item.status;
    }

    /**
     * Marks every selectable row as selected, then reports the count and repaints so the icons
     * follow.
     */
    public void restoreSelection() {
    	if(selectableItems != null && selectableItems.size()>0){
    		for(DownloadItem it : selectableItems){
    			selectedIds.put(it.chapterId, true);
    		}
    	}
        if(clickCallback != null) {
          clickCallback.onLoadingChanged(selectedIds.size(), selectedIds.size() == items.size());
        }
        if(adapter != null) {
          adapter.notifyDataSetChanged();
        }
    }
    
    /**
     * Repaints the whole list through notifyItemsChanged, so initAdapter must have run first.
     */
    public void setItemStatus(int chapterId, int status) {
        DownloadItem item = findItem(chapterId);
        if (item != null) {
            item.setStatus(status);
            notifyItemsChanged();
        }
    }

    public void addItem(int comicId, int chapterId, int order, int total, int done, int status, String groupName, String chapterLabel, String chapterTitle, int progressType) {
		DownloadItem item = new DownloadItem(comicId, chapterId, order, total, done, status, groupName, chapterLabel, chapterTitle, progressType);
		items.add(item);
	}

	/**
	 * Any progress report forces status 2, so a paused row that still receives progress shows as
	 * downloading again.
	 */
	public void updateItemProgress(int chapterId, long total, long done, int progressType) {
		DownloadItem item = findItem(chapterId);
		if (item != null) {
			item.setStatus(2);
			item.total = total;
			item.done = done;
			item.progressType = progressType;
            if (needRefreshItem) {
                updateItemViews(item);
            }
		}
	}
    
    /**
     * comicName is kept in mangaTitle; the new adapter replaces any earlier one on the list.
     */
    public void initAdapter(int comicId, String comicName) {
        mangaTitle = comicName;
        adapter = new DownloadAdapter(getContext());
        this.setAdapter(adapter);
    }
    
    /**
     * The selection is cleared only when there are selectable rows; the count is reported either
     * way.
     */
    public void clearSelection() {
    	if(selectableItems != null && selectableItems.size()>0){
    		selectedIds.clear();
    	}
        if(clickCallback != null) {
          clickCallback.onLoadingChanged(selectedIds.size(), selectedIds.size() == items.size());
        }
        if(adapter != null) {
          adapter.notifyDataSetChanged();
        }
    }

	/**
	 * Drops the adapter reference without detaching it from the list, so initAdapter must run
	 * again before any method that calls notifyItemsChanged.
	 */
	public void reset() {
		adapter = null;
		items.clear();
		selectableItems.clear();
	}

	public void notifyItemsChanged() {
		adapter.notifyDataSetChanged();
	}
	
	public boolean isEditing() {
		return editing;
	}
	
	/**
	 * Entering edit mode needs at least one selectable row; otherwise a dialog explains and false
	 * is returned with the mode unchanged. Leaving clears the selectable rows and the selection.
	 * Returns true whenever the mode flipped.
	 */
	public boolean toggleEditMode() {
		if(items == null) {
			return false;
		}
		
		if(!editing) {
			if(!collectSelectable()) {
				AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setMessage(getResources().getString(R.string.dlMarEditErr));
	                builder.setCancelable(false);
	                builder.setPositiveButton(getResources().getString(R.string.btnOk), new DialogInterface.OnClickListener() {
	                    public void onClick(DialogInterface dialog, int id) {
	                        dialog.dismiss();
	                    }
	                });
	                builder.show();
				return false;
			}
		} else {
			selectableItems.clear();
			selectedIds.clear();
		}
		
		editing = !editing;
		
		notifyItemsChanged();
		
		return true;
	}
	
	/**
	 * Rebuilds selectableItems from scratch and clears selectedIds; for example statuses 2, 3, 4
	 * yield two selectable rows and true.
	 */
	public boolean collectSelectable() {
		if(items == null) {
			return false;
		}
		selectableItems.clear();
		selectedIds.clear();
		for(DownloadItem it : items){
			switch (it.status) {
			case 4:
			case 5:
			case 3:
					selectableItems.add(it);
				break;
			}
		}
		
		return selectableItems.size() > 0;
	}
	
	/**
	 * Returns 0 as soon as any row is downloading or waiting, otherwise 1 if any row is paused or
	 * errored, otherwise 2; statuses 3, 4, 2 give 0, statuses 3, 5 give 1, and an empty list gives
	 * 2.
	 */
	public int getCommandBtnStatus() {
		if(items == null) {
			return 2;
		}
		int ret = 2;

		for(DownloadItem it : items){
			if(it.status == 2 || it.status == 1) {
				ret = 0;
				break;
			} else if(it.status == 4 || it.status == 5) {
				ret = 1;
			}
		}
	
		return ret;
	}
	
	/**
	 * Counts all rows regardless of edit mode, unlike the adapter's count.
	 */
	@Override
	public int getCount(){
        return items == null ? 0 : items.size();
    }
    
	/**
	 * The array follows HashMap iteration order, not list order; with nothing selected it is
	 * empty.
	 */
	public int[] getSelChapterId() {
		int[] selChapterId = null;
		
		if(selectedIds != null){
			int i = 0;
			selChapterId = new int[selectedIds.size()];
			Iterator<Map.Entry<Integer, Boolean>> it = selectedIds.entrySet().iterator();
	        while (it.hasNext()) {
	        	Map.Entry<Integer,Boolean> en = it.next();
	        	selChapterId[i] = en.getKey();
	        	i++;
	        }
		}
    
		return selChapterId;
	}
	
	/**
	 * Empties the rows but leaves selectableItems and selectedIds as they are.
	 */
	public void clearItems() {
		if(items != null) {
			items.clear();
		}
		notifyItemsChanged();
	}
	
    public void setNeedRefreshItem(boolean need) {
        needRefreshItem = need;
    }

    public void setOnClickCallback(ReaderCallback cb) {
        this.clickCallback = cb;
    }

	/**
	 * Rows already in error, complete or pausing are left alone. Target 1 turns paused rows into
	 * waiting and leaves downloading or waiting ones; target 100 turns waiting rows into paused,
	 * downloading rows into pausing and leaves paused ones. Any other target changes nothing but
	 * still repaints. For example statuses 1, 2, 4 with target 100 become 4, 100, 4.
	 */
	public void setStatusAll(int dest) {
		if(items == null) {
			return;
		}
		
		for (DownloadItem item : items) {
			int oldStatus = item.status;
			if(oldStatus == 5
					|| oldStatus == 3
					|| oldStatus == 100) {
				continue;
			}
			switch (dest) {
			case 1:
				if(oldStatus == 2
					|| oldStatus == 1) {
				} else {
					item.setStatus(dest);
				}
				break;
				
			case 100:
				if(oldStatus == 1) {
					item.setStatus(4);
				} else if(oldStatus != 4) {
					item.setStatus(dest);
				}
				break;
			}
		}
		notifyItemsChanged();
	}

}

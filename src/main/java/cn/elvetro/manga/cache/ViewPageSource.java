/*
 * Serves pages from loose image files in a directory, using a ChapterIndex supplied at
 * construction for file names and clip groups. readPage only records that directory and succeeds
 * whenever an index is present. close drops the index, after which getPage returns null and
 * getCount returns 0.
 */
package cn.elvetro.manga.cache;

import android.graphics.Rect;

import cn.elvetro.manga.util.BitmapDecoder;
import cn.elvetro.manga.util.DecodedBitmap;
import cn.elvetro.manga.util.FileUtils;

class ViewPageSource implements LocalPageSource {

	private String path = "";
	private ChapterIndex index = null;

	public ViewPageSource(ChapterIndex index) {
		this.index = index;
	}

	@Override
	public int findPage(String name) {
		if (index == null || index.fileNames == null)
			return -1;
		
		// Names match case-insensitively, either exactly or with a .view suffix added to the
		// indexed name.
		for (int i=0; i<index.fileNames.length; ++i) {
			if (index.fileNames[i].equalsIgnoreCase(name)
					|| (index.fileNames[i] + ".view").equalsIgnoreCase(name)) {
				return i;
			}
		}
		return -1;
	}

	@Override
	public synchronized int readPage(String fileName, int width, int height) {
		
		path = fileName;
		return index != null ? 0 : 1;
	}

	@Override
	public PageResult getPage(int pageIndex) {
		String fileName;
		ChapterIndex.Clip[] clips;
		synchronized (this) {
			if (index == null)
				return null;
			if (pageIndex < 0 || pageIndex >= index.fileNames.length)
				return null;
			
			fileName = PathUtils.joinPath(path, index.fileNames[pageIndex]);
			// The bare file name is tried first, then the same name plus .view; if neither exists
			// the page is null.
			if (!FileUtils.fileExists(fileName)) {
				fileName = PathUtils.joinPath(path, index.fileNames[pageIndex] + ".view");
				if (!FileUtils.fileExists(fileName))
					return null;
			}
	        
			clips = index.getClipsInGroup(pageIndex);
		}

		// Decoding runs outside the lock; the clip rectangle covers the whole bitmap.
		DecodedBitmap bufF = BitmapDecoder.decodeFile(fileName);
		if (bufF != null) {
			PageResult result = new PageResult();
			result.bitmap = bufF.bitmap;
			result.pieces = null;
			if (result.bitmap != null) {
				result.clipRect = new Rect(
						0, 0, result.bitmap.getWidth(), 
						result.bitmap.getHeight());
			}

			// Clip tops and bottoms become the page's pieces through a RangeList shifted by 0.
			if (clips != null) {
				RangeList r = new RangeList();
				for (int i = 0; i < clips.length; ++i) {
					r.addRange(clips[i].top, clips[i].bottom);
				}
				result.pieces = r.getShiftedRanges(0);
			}
			return result;
		}
		return null;
	}

	@Override
	public synchronized void close() {
		index = null;
	}

	@Override
	public synchronized String getPath() {
		return path;
	}

	@Override
	public synchronized int getCount() {
		return index == null ? 0 : index.getPageCount();
	}
}

/*
 * Serves pages from one packed archive file whose index entry names the image entries and their
 * clip groups. readPage must succeed before getPage returns anything: it opens the archive and
 * loads the index. It prefers index2.dat, decoded with a ZipDataLoader keyed by the archive's
 * width and height and parsed as text, and falls back to index.dat parsed as a stream.
 */
package cn.elvetro.manga.cache;

import android.graphics.Rect;

import cn.elvetro.manga.util.BitmapDecoder;
import cn.elvetro.manga.util.DecodedBitmap;
import cn.elvetro.manga.util.PackHeader;
import cn.elvetro.manga.util.ZipDataLoader;

import java.io.InputStream;

class DatPageSource implements LocalPageSource {

	private String path = "";
	private PackHeader archive = null;
	private ChapterIndex index = null;

	@Override
	public int findPage(String name) {
		return -1;
	}

	@Override
	public synchronized int readPage(String fileName, int width, int height) {
		
		path = fileName;

		// 0 means an index was loaded, 1 means the archive or both index entries failed.
		int result = 1;
		archive = new PackHeader();
		if (archive.open(path)) {
			InputStream stm = archive.openEntry("index2.dat");
			if (stm != null) {
				ZipDataLoader help = new ZipDataLoader();
				help.setKey(archive.width, archive.height);
				if (help.loadFromStream(stm)) {
					ChapterIndex temp = new ChapterIndex();
					if (temp.parseText(archive.width, archive.height, help.toString())) {
						index = temp;
						return 0;
					}
				}
			}
			
			stm = archive.openEntry("index.dat");
			if (stm != null) {
				ChapterIndex temp = new ChapterIndex();
				if (temp.parseStream(archive.width, archive.height, stm)) {
					index = temp;
					result = 0;
				}
			}
		}
		return result;
	}

	@Override
	public PageResult getPage(int pageIndex) {
		String fileName;
		ChapterIndex.Clip[] clips;
		InputStream stm;
		// Only the lookups and the opening of the entry hold the lock; decoding the image runs
		// outside it, so other calls on this source are not blocked.
		synchronized (this) {
			if (archive == null || index == null)
				return null;
			if (pageIndex < 0 || pageIndex >= index.fileNames.length)
				return null;
			
			fileName = index.fileNames[pageIndex];
			clips = index.getClipsInGroup(pageIndex);
			stm = archive.openEntry(fileName);
			if (stm == null)
				return null;
		}

		DecodedBitmap bufF = BitmapDecoder.decodeStream(stm);
		if (bufF != null) {
			PageResult result = new PageResult();
			result.bitmap = bufF.bitmap;
			result.pieces = null;
			if (result.bitmap != null) {
				result.clipRect = new Rect(
						0, 0, result.bitmap.getWidth(), 
						result.bitmap.getHeight());
			}

			// Each clip's top and bottom become a range, and the ranges collected in a RangeList
			// and shifted by 0 become the page's pieces.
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
		if (archive != null) {
			archive.close();
		}
		archive = null;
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

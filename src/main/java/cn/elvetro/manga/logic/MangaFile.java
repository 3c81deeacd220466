/*
 * Wraps a filesystem path and classifies it as directory, image, archive or none from its file
 * name, and counts a directory's entries. listChildren builds one such object per child, keeps
 * those whose type bit matches the caller's mask, and sorts them with a comparator bound to this
 * path. The type values are distinct bits, so callers can OR them into one mask. The extension
 * arrays are sorted once when the class loads, because detectType looks extensions up by binary
 * search.
 */
package cn.elvetro.manga.logic;

import android.text.TextUtils;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import cn.elvetro.manga.cache.ItemComparator;

public class MangaFile {
	public static String jpegExt = ".jpeg";
	public static String jpgExt  = ".jpg";
	public static String jpgViewExt  = ".jpg.view";
	public static String pngExt  = ".png";
	public static String bmpExt  = ".bmp";
	public static String gifExt  = ".gif";
	public static String tifExt  = ".tif";
	public static String webpExt  = ".webp";
	public static String bukExt   = ".buk";
	public static String bupExt   = ".bup";
	public static String bupViewExt   = ".bup.view";
	public static String rarExt   = ".rar";
	public static String zipExt   = ".zip";
	public static String bukaExt  = ".buka";
	
	public static String directoryType = "directory";
	public static String noneType = "none";

	public static String[] allKnownExts = { jpegExt, jpgExt, jpgViewExt, 
		pngExt, bmpExt, gifExt, tifExt, webpExt, bukExt, bupExt, bupViewExt, rarExt, zipExt, bukaExt };
	public static String[] directoryTypes = {directoryType};
	public static String[] imageExts = { jpegExt, jpgExt, jpgViewExt, pngExt, bmpExt, gifExt, tifExt, webpExt, bukExt, bupExt, bupViewExt };
	public static String[] archiveExts = { rarExt, zipExt, bukaExt };
	public static String[] noneTypes = {noneType};

	public static int typeNone = 0;
	public static int typeDirectory = 1;
	public static int typeImage = 2;
	public static int typeArchive = 4;
	public static int typeOther = 8;
	/**
	 * typeFlags and typeExtLists pair by index: directory with directoryTypes, image with
	 * imageExts, archive with archiveExts, and typeOther with noneTypes.
	 */
	public static int[] typeFlags = {typeDirectory, typeImage, typeArchive, typeOther};
	public static String[][] typeExtLists = {directoryTypes, imageExts, archiveExts, noneTypes}; 

	// binarySearch in detectType relies on sorted arrays
	static {
		Arrays.sort(allKnownExts);
		Arrays.sort(directoryTypes);
		Arrays.sort(imageExts);
		Arrays.sort(archiveExts);
		Arrays.sort(noneTypes);
	}

	public String name;
	public String extension;
	public String path;
	public int fileType = typeNone;
	public int childCount;

	private File file;

	public MangaFile(String path) {
		this(new File(path));
	}

	public MangaFile(File file) {
		this.path = file.getAbsolutePath();
		this.file = file;
		this.name = file.getName();

		// Anything that is not a regular file, including a path that does not exist, is treated as
		// a directory; list() then returns null, so childCount falls back to 0.
		if (file.isFile()) {
			detectType();
			this.childCount = 0;
		} else {
			this.extension = directoryType;
			this.fileType = typeDirectory;
			String[] children = file.list();
			this.childCount = ((children != null) ? children.length : 0);
		}
	}

	private void sortList(ArrayList<MangaFile> list) {
		try {
			// A comparator that breaks its contract makes the sort throw IllegalArgumentException.
			// This is logged instead of propagated, so listChildren still returns the list,
			// possibly unsorted.
			Collections.sort(list, new ItemComparator(path));
		} catch (IllegalArgumentException e) {
			ThrowableExtension.printStackTrace(e);
		}
	}

	public List<MangaFile> listChildren(int listFlags) {
		ArrayList<MangaFile> resultList = new ArrayList<MangaFile>();
		// listFiles returns null when the path is not a readable directory, which yields an empty
		// list.
		File[] files = file.listFiles();
		if (files == null) {
			return resultList;
		}

		for (File f : files) {
			MangaFile mFile = new MangaFile(f);
			// Bit test: a mask of typeImage|typeArchive (6) keeps images and archives. Files left
			// at typeNone (0) never pass any mask.
			if ((mFile.fileType & listFlags) != 0) {
				resultList.add(mFile);
			}
		}

		sortList(resultList);
		return resultList;
	}

	public void detectType() {
		int lastDotIndex = name.lastIndexOf('.');

		// No dot, a leading dot as in ".nomedia", or a trailing dot as in "a." all count as having
		// no extension.
		if ((lastDotIndex == -1) || (lastDotIndex == 0)
				|| (lastDotIndex >= name.length() - 1)) {
			extension = noneType;
			fileType = typeNone;
		} else {
			// Only the text from the last dot is taken, or from the dot before it for the two-part
			// view extensions, case kept: "p.JPG" gives ".JPG", which is
			// in neither list. Names matching neither list keep typeNone.
			extension = name.substring(lastDotIndex);
			// For "p.jpg.view", lastDotIndex points at ".view" and viewDotIndex at ".jpg", so the
			// extension becomes ".jpg.view". For ".jpg.view", viewDotIndex is 0 and fails the > 0
			// test, so the extension stays ".view" and matches nothing.
			int viewDotIndex = name.lastIndexOf('.', lastDotIndex - 1);
			if ((viewDotIndex > 0)
					&& (name.endsWith(jpgViewExt) || name.endsWith(bupViewExt))) {
				extension = name.substring(viewDotIndex);
			}
			// A non-negative result means an exact, case-sensitive match in the sorted array.
			int index = Arrays.binarySearch(imageExts, extension);
			if (index >= 0) {
				fileType = typeImage;
			} else {
				index = Arrays.binarySearch(archiveExts, extension);
				if (index >= 0) {
					fileType = typeArchive;
				}
			}
		}
	}

	public boolean isFile() {
		return file.isFile();
	}

	public boolean isDirectory() {
		return file.isDirectory();
	}

	public MangaFile getParent() {
		// getParent is null for a root or a single-segment relative path; in that case this object
		// itself is returned instead of null.
		String parent = file.getParent();
		if (!TextUtils.isEmpty(parent)) {
			return new MangaFile(parent);
		}
		
		return this;
	}
}

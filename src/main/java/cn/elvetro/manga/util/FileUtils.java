/*
 * Static helpers for the local file system: sizing, reading, writing, copying and deleting files
 * and directories, plus string helpers for paths. The bitmap, stream, text, append and line-edit
 * writers first call ensureParentDirExists to create missing parent folders, then open a stream
 * and close it again in finally through closeQuietly. Most I/O failures are caught and reported as
 * false, 0, null or an empty string rather than thrown, so callers must check return values.
 * Deletion comes in a lenient form that ignores child results and a checked form that stops at the
 * first failed child.
 */
package cn.elvetro.manga.util;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.text.TextUtils;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils {
	/**
	 * Opens the file and takes the stream's available() count as the size; a missing file or any
	 * I/O error yields 0.
	 */
	public static int getFileSize(File file) {
		int fileSize = 0;
		try {
			InputStream is = new FileInputStream(file);
			if (is != null) {
				fileSize = is.available();
				is.close();
			} else {
				fileSize = 0;
			}
		} catch (FileNotFoundException e) {
			fileSize = 0;
		} catch (IOException e) {
			fileSize = 0;
		}
		return fileSize;
	}

	/**
	 * Returns 0 without opening anything when the path does not exist, so a missing file and an
	 * empty file look the same to callers such as hasContent.
	 */
	public static int getFileSize(String name) {
		File file = new File(name);
		if (file == null || !file.exists()) {
			return 0;
		}

		return getFileSize(file);
	}

	/**
	 * A max_size of 0 disables scaling in saveBitmapScaled, so the bitmap is saved at its own
	 * dimensions.
	 */
	public static boolean saveBitmap(Bitmap bmp, String fileName, int quality) {
		return saveBitmapScaled(bmp, fileName, 0, quality);
	}

	public static boolean saveBitmapScaled(Bitmap bmp, String fileName,
			int max_size, int quality) {
		if (!ensureParentDirExists(fileName))
			return false;

		if (bmp == null) {
			return false;
		}
		if (max_size > 0) {
			int w = bmp.getWidth();
			int h = bmp.getHeight();
			// Scales uniformly so the longer side equals max_size: a 2000x1000 bitmap with
			// max_size 500 gives scale 0.25 and a 500x250 result; bitmaps already within the limit
			// are written unchanged.
			int t = Math.max(w, h);
			if (t > max_size) {
				float scale = (float) max_size / t;
				Matrix mx = new Matrix();
				mx.postScale(scale, scale);
				bmp = Bitmap.createBitmap(bmp, 0, 0, w, h, mx, false);
			}
		}

		OutputStream os = null;
		try {
			os = new FileOutputStream(fileName);
			if (os != null) {
				// quality is forwarded to compress, while the format is fixed to PNG whatever
				// extension the file name has.
				bmp.compress(Bitmap.CompressFormat.PNG, quality, os);
				os.flush();
				os.close();
			}
		} catch (FileNotFoundException e) {
			return false;
		} catch (IOException e) {
			return false;
		} finally {
			// Runs after the explicit close as well; closeQuietly swallows the error, so the
			// stream is released even when compress or flush throws.
			closeQuietly(os);
		}
		return true;
	}

	@SuppressWarnings("resource")
	public static boolean copyFile(File source, File dest) {
		if (source == null || !source.exists() || !source.isFile()
				|| dest == null) {
			return false;
		}
		try {
			// create the destination if it doesn't already exist.
			if (!dest.exists()) {
				dest.getParentFile().mkdirs();
				dest.createNewFile();
			}
		} catch (IOException e) {
			return false;
		}
		// Checked only after creation because canWrite returns false for a file that does not
		// exist yet.
		if (!source.canRead() || !dest.canWrite()) {
			return false;
		}
		FileInputStream fis = null;
		FileOutputStream fos = null;
		try {
			fis = new FileInputStream(source);
			// FileOutputStream truncates an existing destination, so the result is an exact copy
			// rather than a merge.
			fos = new FileOutputStream(dest);
			byte[] buf = new byte[1024];
			int i;
			while ((i = fis.read(buf)) != -1) {
				fos.write(buf, 0, i);
			}
			return true;
		} catch (FileNotFoundException fnfe) {
			return false;
		} catch (IOException ioe) {
			return false;
		} finally {
			try {
				if (fis != null)
					fis.close();
				if (fos != null)
					fos.close();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Drains inStream into the file in 1 KB chunks, overwriting any existing content; the input
	 * stream is left open for the caller.
	 */
	public static boolean writeStreamToFile(InputStream inStream, String filename) {
		if (!ensureParentDirExists(filename)) {
			return false;
		}

		OutputStream os = null;
		try {
			os = new FileOutputStream(filename);

			byte bytearray[] = new byte[1024];
			int size = 0;

			while ((size = inStream.read(bytearray)) != -1) {
				os.write(bytearray, 0, size);
			}
			os.close();

		} catch (IOException e) {
			return false;
		} finally {
			closeQuietly(os);
		}
		return true;
	}

	// 写文本文件
	public static boolean writeTextFile(String filename, String content) {
		if (!ensureParentDirExists(filename)) {
			return false;
		}

		FileWriter writer = null;
		try {
			// Without the append flag FileWriter replaces the whole file, encoding content with
			// the platform default charset.
			writer = new FileWriter(filename);
			writer.write(content, 0, content.length());
			writer.flush();
			writer.close();
		} catch (IOException e) {
			return false;
		} finally {
			closeQuietly(writer);
		}

		return true;
	}

	// 删除以标识开头的行，并在头部插入或就地替换为新行
	public static boolean insertLineInFile(String filename, String line,
			String sIdentifier, int index) {
		if (!ensureParentDirExists(filename)) {
			return false;
		}

		StringBuilder sb = new StringBuilder();
		BufferedReader bfr = null;
		FileWriter writer = null;
		try {
			// The file must already exist: a missing file makes FileReader throw and the method
			// return false without writing.
			FileReader fr = new FileReader(filename);
			bfr = new BufferedReader(fr);
			String sLine;
			// With index 1, line goes first and every existing line starting with sIdentifier is
			// then dropped, so no other match remains.
			if (index == 1) {
				// add at the head
				sb.append(line);
			}
			while ((sLine = bfr.readLine()) != null) {
				if (sLine.startsWith(sIdentifier)) {
					// With index 0, line takes the place of each matching line; any other index
					// just removes the matches.
					if (index == 0) {
						// replace the matching line
						sb.append(line);
					}
				} else {
					// Kept lines get a newline re-added because readLine strips terminators; line
					// is appended as given, so any newline after it must be part of line.
					sb.append(sLine + "\n");
				}
			}
			bfr.close();
			fr.close();

			// The file is reopened for writing only after the whole input is in sb, since opening
			// FileWriter first would truncate it.
			writer = new FileWriter(filename);
			writer.write(sb.toString(), 0, sb.length());
			writer.flush();
			writer.close();
		} catch (IOException e) {
			return false;
		} finally {
			closeQuietly(bfr);
			closeQuietly(writer);
		}

		return true;
	}

	/**
	 * Reads as many bytes as available() reports in one read and decodes them with the platform
	 * default charset; any error returns the empty string.
	 */
	public static String readFileText(File file) {
		String res = "";
		BufferedInputStream in = null;
		try {
			in = new BufferedInputStream(
					new FileInputStream(file));
			int length = in.available();
			byte[] temp = new byte[length];
			in.read(temp, 0, in.available());
			res = (new String(temp));
			in.close();
		} catch (FileNotFoundException e1) {

		} catch (IOException e) {

		} finally {
			closeQuietly(in);
		}
		return res;
	}

	public static String readFileText(String filename) {
		return readFileText(new File(filename));
	}

	// 添加到文本尾部
	public static boolean appendTextFile(String filename, String content) {
		if (!ensureParentDirExists(filename)) {
			return false;
		}

		FileWriter writer = null;
		try {
			// The true flag opens in append mode, creating the file if it is absent.
			writer = new FileWriter(filename, true);
			writer.write(content, 0, content.length());
			writer.flush();
			writer.close();
		} catch (IOException e) {
			return false;
		} finally {
			closeQuietly(writer);
		}

		return true;
	}

	/**
	 * Returns null for a missing file; the caller owns and must close a returned stream.
	 */
	public static InputStream openFileStream(String filename) {
		InputStream in = null;

		try {
			in = new FileInputStream(filename);
		} catch (FileNotFoundException e) {
			in = null;
		}

		return in;
	}

	/**
	 * Recursive delete where child results are ignored and only the final delete decides the
	 * result, which is false whenever a child survives because a non-empty directory cannot be
	 * deleted; null gives false.
	 */
	public static boolean deleteTree(File file) {
		boolean r = false;
		if (file == null) {

		} else if (file.isDirectory()) {
			File[] children = file.listFiles();
			if (children != null) {
				for (int i = 0; i < children.length; i++) {
					FileUtils.deleteTree(children[i]);
				}
			}
			r = file.delete();
		} else {
			r = file.delete();
		}
		return r;
	}

	public static boolean copyFile(String src_filename, String des_filename) {
		// Null or empty names return false before the File overload runs.
		if (TextUtils.isEmpty(src_filename) || TextUtils.isEmpty(des_filename)) {
			return false;
		}

		File src = new File(src_filename);
		File des = new File(des_filename);
		return copyFile(src, des);
	}

	/**
	 * Returns null if either part is empty; ("a/", "/b") gives "a/b" and ("a", "b") gives "a" +
	 * File.separator + "b". Only one leading slash of path2 is removed.
	 */
	public static String joinPath(String path1, String path2) {
		if (TextUtils.isEmpty(path1) || TextUtils.isEmpty(path2)) {
			return null;
		}

		String res = path1;
		if (!path1.endsWith("/")) {
			res += File.separator;
		}
		if (path2.startsWith("/")) {
			res += path2.substring(1, path2.length());
		} else {
			res += path2;
		}
		return res;
	}

	/**
	 * Deletes only the direct children; subdirectories that still hold files stay, since
	 * File.delete cannot remove a non-empty directory, and results are not reported.
	 */
	public static void clearDirectory(String dir) {
		File file = new File(dir);
		if (!file.exists() || !file.isDirectory()) {
			return;
		}
		// 得到该目录下的文件
		File[] files = file.listFiles();
		if (null == files) {
			return;
		}
		// 循环删除所有文件
		for (int i = 0; i < files.length; i++) {
			files[i].delete();
		}
	}

	/**
	 * Depth-first delete that returns false as soon as a child fails or listFiles returns null,
	 * leaving remaining entries in place; null or missing paths give false.
	 */
	public static boolean deleteTreeChecked(File file) {
		boolean r = false;
		if (file == null) {

		} else if (!file.exists()) {

		} else if (file.isFile()) {
			r = file.delete();
		} else if (file.isDirectory()) {
			File[] children = file.listFiles();
			if (children == null) {
				return false;
			}
			for (File child : children) {
				if (!deleteTreeChecked(child)) {
					return false;
				}
			}
			r = file.delete();
		}
		return r;
	}

	/**
	 * Same as deleteTree, but a SecurityException also becomes false.
	 */
	public static boolean deleteTreeQuietly(String path) {
		File dir = new File(path);
		boolean res = false;
		try {
			res = FileUtils.deleteTree(dir);
		} catch (SecurityException e) {
		}
		return res;
	}

	public static boolean deletePath(String path) {
		File dir = new File(path);
		// A missing path returns false rather than counting as already deleted.
		return dir.exists() ? deleteTreeChecked(dir) : false;
	}

	/**
	 * Treats everything before the last '/' as the folder: "a/b/c.png" checks or creates "a/b". A
	 * name without '/' returns true, an empty name returns false and a null name throws from
	 * equals.
	 */
	public static boolean ensureParentDirExists(String filename) {
		if (filename.equals(""))
			return false;

		String dirName;

		int index = filename.lastIndexOf('/');
		if (index != -1) {
			dirName = filename.substring(0, index);
		} else {
			return true;
		}
		File dir = new File(dirName);
		return (dir.exists() || dir.mkdirs());
	}

	// returns true only if the file was newly created
	public static boolean createFileIfMissing(String filepath) {
		boolean res = false;
		if (TextUtils.isEmpty(filepath)) {
			return res;
		}

		File file = new File(filepath);
		File parent = file.getParentFile();
		// Parent folders are made first so createNewFile does not fail on a missing directory; an
		// IOException is printed and yields false.
		if (parent != null && !parent.exists()) {
			parent.mkdirs();
		}
		if (!file.exists()) {
			try {
				res = file.createNewFile();
			} catch (IOException e) {
				ThrowableExtension.printStackTrace(e);
			}
		}
		return res;
	}

	public static boolean fileExists(String filename) {
		if (filename.equals(""))
			return false;

		return new File(filename).exists();
	}

	public static boolean isExistingDirectory(String filename) {
		if (TextUtils.isEmpty(filename)) {
			return false;
		}

		File file = new File(filename);
		if (!file.exists() || !file.isDirectory())
			return false;

		return true;
	}

	/**
	 * True only for a file that exists and reports a non-zero size; missing and empty files both
	 * give false.
	 */
	public static boolean hasContent(String filename) {
		return getFileSize(filename) != 0;
	}

	/**
	 * Trims whitespace, then removes at most one trailing '/': " a/b// " becomes "a/b/"; null and
	 * empty are returned unchanged.
	 */
	public static String trimTrailingSlash(String path) {
		if (!TextUtils.isEmpty(path)) {
			path = path.trim();
			if (path.endsWith("/")) {
				path = path.substring(0, path.length() - 1);
			}
		}
		return path;
	}

	/**
	 * Returns the text after the last dot, or null when there is no dot or the dot is the last
	 * character: "x.tar.gz" gives "gz", "x." gives null.
	 */
	public static String getFileExtension(String path) {
		String extention = null;
		if (!TextUtils.isEmpty(path)) {
			int index = path.lastIndexOf(".");
			if (index != -1 && index < path.length() - 1) {
				extention = path.substring(index + 1, path.length());
			}
		}

		return extention;
	}

	/**
	 * Used in the finally blocks; ignores null and swallows the IOException so cleanup never
	 * changes the method's result.
	 */
	private static void closeQuietly(Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
			}
		}
	}
}

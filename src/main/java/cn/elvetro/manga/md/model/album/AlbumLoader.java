/*
 * Scans the device's external image store into album folders. getFolders is the entry point: it
 * empties the folder map and calls loadImages. loadImages first runs loadThumbnails to map image
 * ids to thumbnail paths, then walks the image rows and groups them by bucket id. getFolders then
 * sorts the folders and puts a combined folder of every image in front. init must be called before
 * getFolders, because the resolver and context it sets are otherwise null. getFolders and both
 * loaders are synchronized on the single shared instance, so concurrent scans run one after
 * another.
 */
package cn.elvetro.manga.md.model.album;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore.Images.Media;
import android.provider.MediaStore.Images.Thumbnails;
import android.text.TextUtils;

import cn.elvetro.manga.cache.AlbumComparator;
import cn.elvetro.manga.cache.ImageDateComparator;
import cn.elvetro.manga.cache.ImageItemComparator;
import cn.elvetro.wbk.ui.R;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map.Entry;

public class AlbumLoader {
	
	private static AlbumLoader instance = new AlbumLoader();
	
	private ContentResolver resolver;
	/**
	 * Thumbnail paths keyed by image id as a string; the map is never cleared, so entries from
	 * earlier scans stay until a newer row with the same id overwrites them.
	 */
	HashMap<String, String> thumbnails = new HashMap<String, String>();
	/**
	 * Folders keyed by bucket id; getFolders rebuilds it on every call.
	 */
	HashMap<String, AlbumFolder> folders = new HashMap<String, AlbumFolder>();
	private Context context;
	
	private AlbumLoader() {;}
	
	public static AlbumLoader getInstance() {
		return instance;
	}

	private synchronized void loadImages() {

		loadThumbnails();

		final String[] columns = { Media._ID, Media.DATA, Media.DISPLAY_NAME, Media.TITLE, Media.SIZE,
				Media.BUCKET_ID, Media.BUCKET_DISPLAY_NAME, Media.DATE_MODIFIED };
		// Rows arrive sorted by display name descending; getFolders then re-sorts each folder with
		// its chosen comparator.
		final String order = Media.DISPLAY_NAME + " desc";

		Cursor cur = resolver.query(Media.EXTERNAL_CONTENT_URI, columns, null, null, order);
		if (cur != null) {
			if (cur.moveToFirst()) {
				int photoIDIndex = cur.getColumnIndexOrThrow(Media._ID);
				int photoPathIndex = cur.getColumnIndexOrThrow(Media.DATA);
				int photoNameIndex = cur.getColumnIndexOrThrow(Media.DISPLAY_NAME);
				int photoTitleIndex = cur.getColumnIndexOrThrow(Media.TITLE);
				int photoSizeIndex = cur.getColumnIndexOrThrow(Media.SIZE);
				int bucketIDIndex = cur.getColumnIndexOrThrow(Media.BUCKET_ID);
				int bucketNameIndex = cur.getColumnIndexOrThrow(Media.BUCKET_DISPLAY_NAME);
				int photoTimeIndex = cur.getColumnIndexOrThrow(Media.DATE_MODIFIED);

				do {
					String imgId = cur.getString(photoIDIndex);
					String imgPath = cur.getString(photoPathIndex);
					String imgName = cur.getString(photoNameIndex);
					String imgTitle = cur.getString(photoTitleIndex);
					String imgSize = cur.getString(photoSizeIndex);
					String bucketId = cur.getString(bucketIDIndex);
					String bucketName = cur.getString(bucketNameIndex);
					long addTime = cur.getLong(photoTimeIndex);

					// Rows without a path or name are skipped; continue inside a do-while still
					// evaluates moveToNext, so the loop advances.
					if (TextUtils.isEmpty(imgPath) || TextUtils.isEmpty(imgName)) continue;

					AlbumFolder folder = folders.get(bucketId);
					if (folder == null) {
						folder = new AlbumFolder();
						folders.put(bucketId, folder);
						folder.images = new ArrayList<ImageItem>();
						folder.name = bucketName;
						//文件夹的路径获取出来
						int pos = imgPath.lastIndexOf(File.separatorChar);
						if (pos > 0) {
							folder.path = imgPath.substring(0, pos); 
						} else {
							folder.path = "";
						}
					}
					folder.count++;
					
					ImageItem image = new ImageItem();
					image.id = imgId;
					image.path = imgPath;
					// Null when no thumbnail row carries this image id.
					image.thumbnailPath = thumbnails.get(imgId);
					image.name = imgName;
					image.dateModified = addTime;
					folder.images.add(image);
				} while (cur.moveToNext());
			}
			if (!cur.isClosed()) cur.close();
		}
	}

	private synchronized void loadThumbnails() {
		final String[] columns = { Thumbnails._ID, Thumbnails.IMAGE_ID, Thumbnails.DATA };
		Cursor cur = resolver.query(Thumbnails.EXTERNAL_CONTENT_URI, columns, null, null, null);
		if (cur != null) {
			if (cur.moveToFirst()) {
				int imageIdIndex = cur.getColumnIndex(Thumbnails.IMAGE_ID);
				int imagePathIndex = cur.getColumnIndex(Thumbnails.DATA);

				do {
					int imageId = cur.getInt(imageIdIndex);
					String imagePath = cur.getString(imagePathIndex);
					// The id is read as an int and turned into a string so that it matches the
					// string ids used as lookup keys in loadImages.
					thumbnails.put(imageId+"", imagePath);
				} while (cur.moveToNext());
			}
			if (!cur.isClosed()) cur.close();
		}
	}
	
	public synchronized List<AlbumFolder> getFolders(int sortType) {
		folders.clear();
		loadImages();

		List<AlbumFolder> albums = new ArrayList<AlbumFolder>();
		// With no images, an empty list is returned and no combined folder is made.
		if (folders.size() > 0) {
			AlbumFolder allFolder = new AlbumFolder();
			allFolder.name = context.getString(R.string.all_pic);
			allFolder.images = new ArrayList<ImageItem>();
			for (Entry<String, AlbumFolder> entry:folders.entrySet()) {
				albums.add(entry.getValue());
				try {
					// sortType 0 picks ImageItemComparator, any other value
					// ImageDateComparator. An IllegalArgumentException from sorting is passed
					// to ThrowableExtension.printStackTrace and loading goes on.
					Collections.sort(albums.get(albums.size()-1).images, sortType==0?new ImageItemComparator():new ImageDateComparator());
				} catch(IllegalArgumentException e) {
					ThrowableExtension.printStackTrace(e);
				}
			}
			// Folders are ordered before the combined folder is built, so its images are appended
			// in that folder order.
			try {
				Collections.sort(albums, new AlbumComparator());
			} catch(IllegalArgumentException e) {
				ThrowableExtension.printStackTrace(e);
			}
			for (AlbumFolder folder:albums) {
				allFolder.images.addAll(folder.images);
				allFolder.count += folder.images.size();
			}
			// The combined folder is inserted after the folder sort, so AlbumComparator never
			// moves it; its path stays null.
			albums.add(0, allFolder);
			
			try {
				// Concatenation keeps only the order within each folder, so the combined list is
				// sorted again with the same comparator choice.
				Collections.sort(albums.get(0).images, sortType==0?new ImageItemComparator():new ImageDateComparator());
			} catch(IllegalArgumentException e) {
				ThrowableExtension.printStackTrace(e);
			}
		}
		return albums;
	}

	public void init(Context c) {
		context = c;
		resolver = context.getContentResolver();
	}
}

/*
 * Serves the images in a folder as pages, sorted by NameComparator. readPage lists and measures
 * the images; when mode is non-zero, each wide or square image is listed twice so that it yields
 * two pages. getPage recognises such a pair by comparing a name with its neighbours and returns
 * the proper half. Failed loads give null from getPage rather than an error code.
 */
package cn.elvetro.manga.cache;

import android.graphics.Bitmap;
import android.graphics.Rect;

import cn.elvetro.common.bup.BitmapSettings;
import cn.elvetro.manga.util.BitmapDecoder;
import cn.elvetro.manga.util.DecodedBitmap;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Arrays;
import java.util.List;

class FolderPageSource implements LocalPageSource {

    private List<String> names = new java.util.ArrayList<String>();
    private String	path = "";
	/**
	 * 0 keeps every image whole, 2 shows the left half of a spread first, and any other value
	 * shows the right half first.
	 */
	private int		mode = 1;

    /**
     * Accepts a file name when its lower-cased form ends with one of IMAGE_EXTENSIONS.
     */
    public static synchronized FilenameFilter createImageFilter() {
        return new FilenameFilter() {
            public boolean accept(File dir, String name) {
                name = name.toLowerCase();
                for ( String ext : IMAGE_EXTENSIONS )
                    if ( name.endsWith(ext) )
                        return true;
                return false;
            }
        };
    }
    
	@Override
	public synchronized int findPage(String title) {
		for(int i = 0; i < names.size(); ++i) {
			if ( names.get(i).equalsIgnoreCase(title) )
				return i;
		}
		return -1;
	}


	@Override
	public synchronized int readPage(String path, int readMode, int mode) {
		int ret = 1;
		boolean bRet = false;
		
		this.mode = mode;
		do {
		    if ( null == path || 0 == path.length() ) {
		        break;
		    }

		    this.path = path;
		    // File names are later appended directly to path, so it needs a trailing separator.
		    this.path = PathUtils.ensureTrailingSlash ( this.path );
		    
		    File dir = new File ( path );
		    if ( !dir.isDirectory() ) {
		        break;
		    }

		    String[] fileNames = dir.list ( FolderPageSource.createImageFilter() );
		    if ( null == fileNames ) {
		        break;
		    }

		    Arrays.sort( fileNames, new NameComparator() );
		    if ( loadNames( fileNames ) ) {
		        bRet = true;
		    }
		} while ( false );

		if ( bRet ) {
			ret = 0;
		}
		
		return ret;
	}
	
	
	@Override
	public synchronized PageResult getPage(final int index) {
		PageResult rt = null;
		
		do { 
			if ( index < 0 || index >= names.size() ) {
				break;
			}
			//source type :  0 : whole page, 1 : right half, 2 : left half
			int st = 1;
			String cur = names.get(index);
			String pre = 0 == index ? "":names.get(index - 1);
			String nex = index == names.size() - 1 ? "" : names.get(index + 1);
			if ( cur.equals (pre) ) {
				st = 2 == mode ? 1 : 2;
			} else if ( cur.equals (nex) ) {
				st = 2 == mode ? 2 : 1;
			} else {
				st = 0;
			}

			String		filename  = path + cur;
			rt = new PageResult();
			
			if ( 0 == st ) {
				//normal page
				DecodedBitmap db = BitmapDecoder.decodeFileToSize( filename, 1920000 );
				if ( null == db || null == db.bitmap ) {
					rt = null;
					break;
				} else {
					rt.bitmap = db.bitmap;
					rt.pieces = null;
					rt.clipRect = new Rect ( 0, 0, rt.bitmap.getWidth(), rt.bitmap.getHeight() );
				}
			} else {
				//splited page
				DecodedBitmap db = BitmapDecoder.decodeFileToSize( filename, BitmapSettings.getMaxPixels() * 2 );
				
				if ( null != db && null != db.bitmap ) {
					// The left half starts at column 0 and the right half at half the width; both
					// halves are half the width, rounded down.
					int x = 2 == st ? 0 : ( db.bitmap.getWidth() / 2 );
					
					Bitmap	bitmap;
					try {
						bitmap = Bitmap.createBitmap( db.bitmap, x, 0, ( db.bitmap.getWidth() / 2 ), ( db.bitmap.getHeight() ) );
					} catch ( OutOfMemoryError e ) {
						rt = null;
						break;
					} finally {
						// The full decoded spread is recycled whether or not cropping succeeded.
						db.bitmap.recycle();
						db.bitmap = null;
					}
					
					rt.bitmap = bitmap;
					rt.pieces = null;
					if ( null != rt.bitmap ) {
						rt.clipRect = new Rect ( 0, 0, rt.bitmap.getWidth(), rt.bitmap.getHeight() );
					}
				} else {
					rt = null;
				}
			}
		} while ( false );
		
		
		
		return rt;
	}
	
	/**
	 * Clears names, then keeps only files whose size can be read and is positive. Images at least
	 * as wide as tall are added twice when mode is non-zero, and getPage relies on this to find
	 * spreads. Returns true if any name was kept.
	 */
	public synchronized boolean  loadNames( final String[] fileNames ) {
        boolean bRet = false;
        names.clear();
        for ( int i = 0; i < fileNames.length; ++i ) {
            BitmapDecoder.ImageSize imageSize = BitmapDecoder.readImageSize( path + fileNames[i] );
            if ( null != imageSize ) {
                int height = imageSize.height;
                int width = imageSize.width;
                if ( width > 0 && height > 0 ) {
                    names.add ( fileNames[i] );
                    
                    if ( 0 != mode && width >= height ) {
                        names.add ( fileNames[i] );
                    }
                }
            }
        }
        if ( 0 != names.size() ) {
            bRet = true;
        }
        return bRet;
    }
	
	@Override
	public synchronized void close() {
        // Only the names are dropped; path keeps its value.
        names.clear();
	}
	
	@Override
	public synchronized String getPath() {
		return path;
	}

	
	@Override
	public synchronized int getCount() {
		return null == names ? 0 : names.size();
	}
}

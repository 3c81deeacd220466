/*
 * Serves the pages of a zip or rar archive as bitmaps for a page reader. readPage opens the
 * archive through SourceFactory, keeps the image entries in the order listEntries returns them,
 * and stores the read and split modes that later getPage calls use. getPage opens the chosen entry
 * twice, first to learn the image size and then to decode it. A landscape spread is then decoded
 * whole, decoded with a size bound, or cut into two halves stacked vertically. The public methods
 * that touch the archive or the entries are synchronized on the instance, so readPage, getPage and
 * close do not interleave.
 */
package cn.elvetro.manga.cache;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import cn.elvetro.common.bup.BitmapSettings;
import cn.elvetro.manga.util.BitmapDecoder;
import cn.elvetro.manga.util.DecodedBitmap;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Locale;

class ArchivePageSource implements LocalPageSource {
	/**
	 * Provider for the currently open archive. It is null before readPage and after close, and
	 * getPage then returns error code 1.
	 */
	private ResourceProvider archive = null;
	private String	path = "";
    /**
     * Image entries of the open archive; page indexes passed to getPage are positions in this
     * list.
     */
    private List<Object> entries = new java.util.ArrayList<Object>();
	/**
	 * Used for landscape pages when readMode is not 1: 0 decodes the spread whole, 1 splits it
	 * with the right half on top, and any other value splits it with the left half on top.
	 */
	private int splitMode = 1;
	/**
	 * With 0, getPage refuses every page. With 1, landscape spreads are decoded whole but
	 * size-bounded, and they get orientation 1 when splitMode is non-zero.
	 */
	private int readMode = 0;
	private Paint	paint = null;

    /**
     * Cuts a spread into its left and right halves and stacks them in one bitmap half as wide,
     * with a 10-pixel black band between them; rightAsPrev puts the right half on top. The input
     * is recycled whenever it is non-null, so callers must not use it afterwards. Example: a
     * 1200x800 spread gives a 600x1610 bitmap, with the top half in rows 0-799, black in rows
     * 800-809 and the bottom half in rows 810-1609. Null input gives null.
     */
    private Bitmap splitSpread(Bitmap bitmap, boolean rightAsPrev) {
        Bitmap newBitmap = null;
        
        if ( bitmap != null ) {
            int h = bitmap.getHeight();
            int halfw = bitmap.getWidth() / 2;
            int offset = 10;
            int w = ( halfw );
            int nh = h * 2 + offset;
            int x1 = 0, y1 = 0, x2 = halfw, y2 = h;
            int x3 = 0, y3 = h + offset, x4 = halfw, y4 = nh;
            
            Rect srcRect1 = new Rect ( x1, y1, x2, y2 );
            Rect srcRect2 = new Rect ( x2, y1, x2 + x2, y2 );
            Rect dstRect1 = new Rect ( x3, y3, x4, y4 );

            try {
                Bitmap.Config config = bitmap.getConfig();
                newBitmap = Bitmap.createBitmap(w, nh, 
                            ( null != config ) ? config : Bitmap.Config.RGB_565 );
                Canvas canvas = new Canvas(newBitmap);
                // The black paint is created on first use and reused for the gap band on later
                // calls.
                if ( null == paint ) {
                    paint = new Paint();
                    paint.setColor(Color.BLACK);
                }

                canvas.drawRect(x3, y2, x4, y3, paint);
                // srcRect1 doubles as the destination of the top half, because it covers half the
                // width at full height from the top-left corner.
                canvas.drawBitmap( bitmap, rightAsPrev ? srcRect2 : srcRect1, srcRect1, null );
                canvas.drawBitmap( bitmap, rightAsPrev ? srcRect1 : srcRect2, dstRect1, null );
            } catch ( OutOfMemoryError e ) {
                return newBitmap;
            } finally {
                bitmap.recycle();
            }
        }

        return newBitmap;
    }

    // maps an archive status code to a page error code
    private int toErrorCode ( int err ) {
		// Any status not listed below, including 1, maps to the generic error code 1.
		int errorCode = 1;
		switch ( err ) {
		case 0:
			errorCode = 0;
			break;
		case 2:
			errorCode = 11;
			break;
		case 3:
			errorCode = 12;
			break;
		case 4:
			errorCode = 10;
			break;
		}
		
		return errorCode;
	}
	
	/**
	 * Appends every entry whose lower-cased name ends with one of IMAGE_EXTENSIONS, skipping those
	 * for which exists is true (ArchiveSource returns true for directories). It does not clear the
	 * list itself, so readPage clears it first. Returns true only when at least one image entry
	 * was found.
	 */
	private synchronized boolean loadEntries() {
		boolean bRet = false;
        if ( null != archive ) {
            Object[]	allEntries = archive.listEntries();
            if ( null == allEntries || 1 > allEntries.length  ) {
                bRet = false;
            } else {
                for ( Object ent : allEntries ) {
                    String name = archive.getName ( ent );
                    boolean skip = archive.exists( ent );
                    if ( null != name && !skip ) {
                        // Lower-casing makes the suffix comparison ignore the case of the entry
                        // name.
                        name = name.toLowerCase( Locale.getDefault() );
                        for ( String ext : IMAGE_EXTENSIONS ) {
                            if ( name.endsWith ( ext ) ) {
                                entries.add( ent );
                                break;
                            }
                        }
                    }
                }

                if ( 0 != entries.size() ) {
                    bRet = true;
                }
            }
        }

		return bRet;
	}
	
	/**
	 * Archive pages cannot be looked up by title here; the result is always -1.
	 */
	@Override
	public int findPage(String title) {
		return -1;
	}

	@Override
	public synchronized int readPage(String path, final int readMode, final int splitMode ) {
        int ret = 1;

        this.readMode = readMode;
        this.splitMode = splitMode;
        this.path = path;

        boolean bRet = true;

        do {
            if ( null == path || 0 == path.length() ) {
                bRet = false;
                break;
            }

            // The previous archive is released and its entries are dropped before the new one is
            // opened, so a failure after this point leaves no pages.
            close();
            entries.clear();

            archive = SourceFactory.getInstance().createSource ( path );
            // For ArchiveSource, getLength opens the archive, retrying with a stored password, and
            // returns its status; 0 means the archive is open.
            ret = archive.getLength( path );
            if ( ret != 0 ) {
                ret = toErrorCode ( ret );
                bRet = false;
            } else if ( !loadEntries() ) {
                ret = 1;
                bRet = false;
		    }
        } while ( false );

		if ( bRet ) {
			ret = 0;
		}

		return ret;
	}

	@Override
	public synchronized PageResult getPage(int index) {
		PageResult rt = new PageResult();
		rt.errorCode = 1;
		rt.bitmap = null;

		boolean	blPass = true;
		if ( null == archive ) {
			blPass = false;
		} else if ( index < 0 || index >= entries.size() ) {
			blPass = false;
		} else if ( 0 == readMode ) {
			blPass = false;
		}
		
		if ( blPass ) {
			ResourceProvider.Response2 rp = archive.openEntry(entries.get(index));
			if ( null != rp ) {
				if ( rp.status != 0 ) {
					rt.errorCode = toErrorCode ( rp.status );
				} else {
					if ( null != rp.stream ) {
						InputStream stream = rp.stream;
						
						// Reading the size consumes the stream, so the entry is closed here and
						// opened a second time for the actual decode.
						BitmapDecoder.ImageSize imageSize = BitmapDecoder.readImageSize(stream);
						if ( null != imageSize ) {
							//read size ok
							try {
								stream.close ();
							} catch ( IOException e ) {
							}
							
							//reopen it and read bitmap
							rp = archive.openEntry(entries.get(index));
							if ( null != rp ) {
								if ( rp.status != 0 ) {
									rt.errorCode = toErrorCode ( rp.status );
								} else {
									if ( null != rp.stream ) {
										stream = rp.stream;
										Bitmap bitmap;
										
										// Portrait and square images are always decoded whole;
										// only images wider than tall go through the spread
										// handling below.
										if ( imageSize.width <= imageSize.height ) {
											//common size, read whole bitmap
											bitmap = BitmapDecoder.decodeStream(stream).bitmap;
										} else {
											//spread size
											if ( 1 == readMode ) {
												DecodedBitmap db = BitmapDecoder.decodeStreamToSize( stream, BitmapSettings.getMaxPixels() * 2 );
												bitmap = db.bitmap;
											} else if ( 0 == splitMode ) {
												bitmap = BitmapDecoder.decodeStream(stream).bitmap;
											} else {
												// splitSpread recycles the decoded spread and
												// returns the two stacked halves.
												DecodedBitmap dbx = BitmapDecoder.decodeStreamToSize( stream, BitmapSettings.getMaxPixels() * 2 );
												bitmap = splitSpread ( dbx.bitmap, 1 == splitMode );
											}
										}

										rt.errorCode = 0;
										// orientation 1 marks a spread kept whole under readMode 1
										// with splitting enabled; every other page reports 0.
										rt.orientation = ( 1 == readMode && 0 != splitMode && imageSize.width > imageSize.height ) ?
												1 : 0;
										
										rt.bitmap = bitmap;
										rt.pieces = null;
										if ( null != rt.bitmap ) {
											// clipRect covers the whole returned bitmap and stays
											// unset when decoding gave no bitmap.
											rt.clipRect = new Rect ( 0, 0, bitmap.getWidth(), bitmap.getHeight() );
										}

										try {
											stream.close ();
										} catch ( IOException e ) {
										}
									}
								}
							}
						} else {
							try {
								stream.close ();
							} catch ( IOException e ) {
							}
						}
					}
				}
			}
		}
		
		return rt;
	}
	
	@Override
	public synchronized void close() {
        if ( null != archive ) {
            archive.clear();
            archive = null;
        }
	}
	
	@Override
	public synchronized String getPath() {
		return path;
	}

	@Override
	public synchronized int getCount() {
		// entries is created with the object and never set to null, so this counts the entries
		// left by the latest readPage.
		return null == entries ? 0 : entries.size();
	}
}

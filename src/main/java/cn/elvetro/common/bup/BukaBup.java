/*
 * Decodes images through a native library into Android bitmaps that fit within a pixel budget.
 * Each decode first asks native code for a scaled size and scale, then allocates a bitmap of that
 * size with BitmapSettings.pixelConfig, then has native code fill it. Stream input is copied into
 * a byte array first. Every native call is guarded by isSdkTooOld, because the library is loaded
 * only on SDK 8 and up. The stream helpers need mark/reset support, which wrapWithBuffer supplies.
 */
package cn.elvetro.common.bup;

import android.graphics.Bitmap;
import android.os.Build;

import cn.elvetro.manga.util.NativeLibLoader;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public class BukaBup {

	/** A decoded picture and the scale it was reduced by. */
	public static class DecodeResult {
		public Bitmap bitmap;
		public float scale;
	}

	static {
		if (!BukaBup.isSdkTooOld()) {
			NativeLibLoader.loadNativeLibrary("bup");
		}
	}
	
    private static native int _get_header_limit();

    private static native void _get_image_size(byte[] buffer,int[] wh);
    private static native void _get_image_size(String filePath,int[] wh);

    private static native int _get_image_type(byte[] buffer);
    private static native int _get_image_type(String filePath);

    private static native float _get_scaled_image_size(byte[] buffer,int[] wh,int maxPixels);
    private static native float _get_scaled_image_size(String filePath,int[] wh,int maxPixels);
    
    private static native int _decode_image(byte[] buffer,Object bitmap);
    private static native int _decode_image(String filePath,Object bitmap);

    /**
     * On OutOfMemoryError the allocation is retried with 80% of the budget, at most three times
     * (loopCount 0 to 3). For example, 2949120 becomes 2359296, then 1887436, then 1509948. Each
     * attempt overwrites r.scale, so the scale matches the last size tried. The method returns
     * null when no non-zero size is reported or every attempt fails.
     */
    private static Bitmap decodeScaled(DecodeResult r,String filePath,int maxPixels,int loopCount) {
    	Bitmap bm = null;
    	int[] wh = new int[]{0,0};
    	r.scale = _get_scaled_image_size(filePath, wh,maxPixels);
    	if (wh[0] > 0 && wh[1] > 0) {
    		try {
    			bm = Bitmap.createBitmap(wh[0], wh[1], BitmapSettings.pixelConfig);
    		}catch(OutOfMemoryError e) {
    			System.gc();
    			if (loopCount < 3) {
    				bm = decodeScaled(r, filePath, (int)(maxPixels*0.8), loopCount+1);
    			}
    		}
    	}
    	return bm;
    }

    private static Bitmap decodeScaled(DecodeResult r,byte[] buffer,int maxPixels,int loopCount) {
    	Bitmap bm = null;
    	int[] wh = new int[]{0,0};
    	r.scale = _get_scaled_image_size(buffer, wh,maxPixels);
    	if (wh[0] > 0 && wh[1] > 0) {
    		try {
    			bm = Bitmap.createBitmap(wh[0], wh[1], BitmapSettings.pixelConfig);
    		}catch(OutOfMemoryError e) {
    			System.gc();
    			if (loopCount < 3) {
    				bm = decodeScaled(r, buffer,(int)(maxPixels*0.8), loopCount+1);
    			}
    		}
    	}
    	return bm;
    }
    
    /*---------------------- 外部 API ---------------------*/

    //返回解码后的 bitmap 以及相应的 scale
    public static DecodeResult decode(InputStream is,int maxPixels,int loopCount) {

    	// Callers get scale 1 and a null bitmap when the SDK is too old or reading throws.
    	DecodeResult ret = new DecodeResult();
    	ret.bitmap = null;
    	ret.scale = 1;
    	
        if (!BukaBup.isSdkTooOld()) {
        	try {
        		int len = is.available();
        		// available() may report 0, so a 4096-byte chunk is used instead. The full copy
        		// grows in bos either way.
        		byte[] buff = new byte[len > 0 ? len : 4096];
        		ByteArrayOutputStream bos = new ByteArrayOutputStream();
        		// The stream is marked with no limit and reset after reading, so the caller can
        		// read the same bytes again. This needs a stream with mark support. Any exception,
        		// including a failed reset, leaves the default result.
        		is.mark(Integer.MAX_VALUE);
        		int n;
        		while ((n = is.read(buff)) != -1) {
        			bos.write(buff, 0, n);
        		}
        		is.reset();
        		ret = decode(bos.toByteArray(),maxPixels,loopCount);
        	}catch(Exception e) {        		
        	}
        }
    	
    	return ret;
    }

    //返回解码后的 bitmap 以及相应的 scale
    public static DecodeResult decode(String filePath,int maxPixels,int loopCount) {
    	DecodeResult ret = new DecodeResult();
    	ret.scale = 1;
    	ret.bitmap = null;
    	
        if (!BukaBup.isSdkTooOld()) {
        	Bitmap bm = decodeScaled(ret,filePath,maxPixels,0);
            if (bm != null) {
            	int r = _decode_image(filePath, bm);
                // Only -1 counts as failure. In that case the bitmap is recycled so its pixel
                // memory is freed at once, and the result keeps a null bitmap with the scale
                // already set.
                if (r == -1) {
                    bm.recycle();
                } else {
                    ret.bitmap = bm;                	
                }
            }
        }
        
        return ret;
    }

    public static DecodeResult decode(byte[] buffer,int maxPixels,int loopCount) {
    	DecodeResult ret = new DecodeResult();
    	ret.scale = 1;
    	ret.bitmap = null;
        if (!BukaBup.isSdkTooOld()) {
            Bitmap bm = decodeScaled(ret,buffer,maxPixels,0);
            if (bm != null) {
                int r = _decode_image(buffer, bm);
                if (r == -1) {
                    bm.recycle();
                } else {
                	ret.bitmap = bm;
                }
            }
        }
    	return ret;
    }
    
    /**
     * A buffLen below zero uses BufferedInputStream's default size. A stream that already supports
     * mark is returned unchanged.
     */
    public static InputStream wrapWithBuffer(InputStream is,int buffLen) {
    	InputStream ret = is;
    	if (!is.markSupported()) {
    		if (buffLen < 0)
    			ret = new BufferedInputStream(is);
    		else
    			ret = new BufferedInputStream(is,buffLen);
    	}
    	return ret;
    }

    public static boolean isSdkTooOld() {
        return Build.VERSION.SDK_INT < 8;
    }
    
    public static boolean isImage(InputStream is) {    	
        if (!BukaBup.isSdkTooOld() && is.markSupported()) {
            try {
                // Reads at most the native header limit and no more than available() reports, so a
                // stream that reports 0 passes an empty buffer.
                int len = Math.min(is.available(), _get_header_limit());

                byte[] buff = new byte[len];
                // mark/reset leaves the stream where it was, so a decode can follow on the same
                // stream.
                is.mark(len);
                is.read(buff);
                is.reset();

                return _get_image_type(buff) != -1;
            } catch(Exception e) {

            }
        }
        
        return false;
    }

    public static boolean isImage(String filePath) {
        if (!BukaBup.isSdkTooOld()) {
        	return _get_image_type(filePath) != -1;
        }
        
        return false;
    }

    public static int[] getImageSize(InputStream is) {
        if (!BukaBup.isSdkTooOld() && is.markSupported()) {
            try {
                int len = Math.min(is.available(), _get_header_limit());

                byte[] buff = new byte[len];
                is.mark(len);
                is.read(buff);
                is.reset();

                // The array stays {0,0} if native code writes nothing. Null is returned only when
                // the SDK is too old, the stream lacks mark support, or reading throws.
                int[] wh = new int[]{0,0};
                _get_image_size(buff,wh);
                return wh;
            } catch(Exception e) {

            }
        }
        
        return null;
    }
    
    public static int[] getImageSize(String filePath) {
        if (!BukaBup.isSdkTooOld()) {
            int[] wh = new int[]{0,0};
            _get_image_size(filePath, wh);
            return wh;
        }
        
        return null;
    }
}

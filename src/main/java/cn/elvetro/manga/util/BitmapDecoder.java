/*
 * Decodes images from streams or files into DecodedBitmap results within a pixel budget, trying
 * BukaBup first and falling back to Android's BitmapFactory. The *ToSize methods make one BukaBup
 * attempt at the requested pixel count. If that yields no bitmap, they read the image dimensions,
 * turn the pixel ratio into a linear scale with computeSampleScale, and call the matching *Scaled
 * method up to three times, adding 1 to the scale after each failure. The *Scaled methods turn a
 * linear scale into either a pixel target for BukaBup or an inSampleSize for BitmapFactory.
 * decodeStream and decodeFile use BitmapSettings.getMaxPixels() as the budget.
 */
package cn.elvetro.manga.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import cn.elvetro.common.bup.BitmapSettings;
import cn.elvetro.common.bup.BukaBup;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

public class BitmapDecoder {

    /**
     * Width and height in pixels, as filled in by readImageSize.
     */
    public static final class ImageSize {
        public int width = 0;
        public int height = 0;

        public ImageSize(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }

    /**
     * Returns the linear scale that brings originSize pixels down to about wantedSize pixels, the
     * square root of their ratio: 4,000,000 against 1,000,000 gives 2.0. A zero origin or one not
     * larger than wantedSize gives 1, and the result is never below 1.
     */
    public static float computeSampleScale(int originSize, int wantedSize) {
        float ret = 1;
        if (originSize != 0 && originSize > wantedSize) {
            ret = (float)Math.pow(originSize / (double)wantedSize, 0.5);
            if (ret < 1) {
                ret = 1;
            }
        }

        return ret;
    }

    public static DecodedBitmap decodeStream(InputStream inputStream) {
        return decodeStreamToSize(inputStream, BitmapSettings.getMaxPixels());
    }

    public static DecodedBitmap decodeStreamScaled(InputStream inputStream, float thumbScale_1) {
        DecodedBitmap ret = new DecodedBitmap();
        ret.bitmap = null;
        ret.scale = 1;
        // Scales below 1 are raised to 1, so this method never enlarges.
        thumbScale_1 = Math.max(thumbScale_1, 1);

        inputStream = BukaBup.wrapWithBuffer(inputStream, -1);

        if (BukaBup.isImage(inputStream)) {
            int[] size = BukaBup.getImageSize(inputStream);
            if (size != null && size[0] > 0) {
                int orginPixels = size[0] * size[1];
                // Pixels shrink with the square of the linear scale: a 2000x1000 image at scale 2
                // asks for 2,000,000 / 4 = 500,000 pixels.
                int wantedPixels = (int)(orginPixels / (thumbScale_1 * thumbScale_1));
                BukaBup.DecodeResult reDecodeResult = BukaBup.decode(inputStream, wantedPixels, 0);
                ret.bitmap = reDecodeResult.bitmap;
                ret.scale = reDecodeResult.scale;
            }
        }
        if (ret.bitmap == null) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // inSampleSize is an int, so a fractional scale is rounded up using one decimal place.
            // 1.5 becomes 15, which is not a multiple of 10, so the sample size is 2; 2.0 gives 20
            // and stays 2. Digits past the first decimal are dropped, so 2.05 also gives 2.
            int thumbScale = (int)(thumbScale_1 * 10);
            if (thumbScale % 10 != 0) {
                options.inSampleSize = (int)thumbScale_1 + 1;
            }else{
                options.inSampleSize = (int)thumbScale_1;
            }
            // RGB_565 uses two bytes per pixel instead of four, halving the memory of the fallback
            // bitmap.
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            // Decode failures, including OutOfMemoryError, are swallowed and leave bitmap null,
            // which the retry loop in decodeStreamToSize takes as a reason to try a smaller scale.
            try {
                ret.bitmap = BitmapFactory.decodeStream(inputStream, null, options);
            } catch (Throwable e) {
            }
        }
        return ret;
    }

    public static DecodedBitmap decodeStreamToSize(InputStream inputStream, int reqPixel) {
        DecodedBitmap ret = new DecodedBitmap();
        ret.bitmap = null;
        ret.scale = 1;

        inputStream = BukaBup.wrapWithBuffer(inputStream, -1);

        if (BukaBup.isImage(inputStream)) {
            BukaBup.DecodeResult reDecodeResult = BukaBup.decode(inputStream, reqPixel, 0);
            ret.bitmap = reDecodeResult.bitmap;
            ret.scale = reDecodeResult.scale;

        }

        if (ret.bitmap == null) {
            // The stream is marked before the size probe so that reset can rewind it for each
            // decode attempt; a failed reset just below is ignored.
            inputStream.mark(Integer.MAX_VALUE);
            ImageSize imageSize = BitmapDecoder.readImageSize(new BufferedInputStream(inputStream, 10240));

            try {
                inputStream.reset();
            } catch (IOException ignored) {

            }
            if (imageSize != null) {

                int orginPixel = imageSize.width * imageSize.height;
                float scaleFrom = computeSampleScale(orginPixel, reqPixel);

                float scaleH = scaleFrom;

                // At most three attempts, each one unit larger in scale and so smaller in output:
                // a start of 2.0 tries 2.0, 3.0 and 4.0. ret is replaced by each attempt, so the
                // last result is returned even when its bitmap is null.
                for(int i = 1; i <= 3; ++i) {
                    ret = decodeStreamScaled(new BufferedInputStream(inputStream), scaleH);

                    if (ret.bitmap != null) {
                        break;
                    }
                    // Rewinds to the mark before the next attempt; if the stream cannot be
                    // rewound, no further attempt is made.
                    try {
                        inputStream.reset();
                    } catch (IOException e) {
                        break;
                    }

                    //解码失败，回收内存后缩小图像重试
                    System.gc();
                    scaleH += 1;
                }
            }
        }
        return ret;
    }

    public static DecodedBitmap decodeFile(String filename) {
        return decodeFileToSize(filename, BitmapSettings.getMaxPixels());
    }

    public static DecodedBitmap decodeFileScaled(String filename, float thumbScale_1) {
        DecodedBitmap ret = new DecodedBitmap();
        ret.bitmap = null;
        ret.scale = 1;
        thumbScale_1 = Math.max(thumbScale_1, 1);
        if (BukaBup.isImage(filename)) {
            ImageSize imageSize = BitmapDecoder.readImageSize(filename);
            // Missing or non-positive dimensions return the empty result at once, skipping the
            // BitmapFactory fallback as well.
            if (imageSize == null || imageSize.width <= 0 || imageSize.height <= 0) {
                return ret;
            }

            int orginPixels = imageSize.width * imageSize.height;
            int wantedPixels = (int)(orginPixels / (thumbScale_1 * thumbScale_1));

            BukaBup.DecodeResult reDecodeResult	= BukaBup.decode(filename, wantedPixels, 0);
            ret.bitmap = reDecodeResult.bitmap;
            ret.scale = reDecodeResult.scale;
        }

        if (ret.bitmap == null) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.RGB_565;

            int thumbScale = (int)(thumbScale_1 * 10);
            if (thumbScale % 10 != 0) {
                options.inSampleSize = (int)thumbScale_1 + 1;
            }else{
                options.inSampleSize = (int)thumbScale_1;
            }
            try {
                ret.bitmap = BitmapFactory.decodeFile(filename, options);
            } catch (Throwable e) {
            }
        }
        return ret;
    }

    public static DecodedBitmap decodeFileToSize(String filename, int reqPixel) {
        DecodedBitmap ret = new DecodedBitmap();
        ret.bitmap = null;
        ret.scale = 1;
        if (BukaBup.isImage(filename)) {
            BukaBup.DecodeResult reDecodeResult = BukaBup.decode(filename, reqPixel, 0);
            ret.bitmap = reDecodeResult.bitmap;
            ret.scale = reDecodeResult.scale;
        }

        if (ret.bitmap == null) {
            // Unlike the stream variant, each retry reopens the file by name, so no mark or reset
            // is needed.
            ImageSize imageSize = BitmapDecoder.readImageSize(filename);
            if (imageSize != null) {

                int orginPixel = imageSize.width * imageSize.height;
                float scaleFrom = computeSampleScale(orginPixel, reqPixel);

                float scaleH = scaleFrom;

                // Same three-step retry as decodeStreamToSize, with the scale rising by 1 after
                // each null bitmap.
                for(int i = 1; i <= 3; ++i) {
                    ret = decodeFileScaled(filename, scaleH);

                    if (ret.bitmap != null) {
                        break;
                    }

                    //解码失败，回收内存后缩小图像重试
                    System.gc();
                    scaleH += 1;
                }
            }
        }
        return ret;
    }

    /**
     * Returns BukaBup's dimensions when it reports a positive width. Otherwise it asks
     * BitmapFactory for bounds only, without allocating pixels. BitmapFactory reports -1 for
     * dimensions it cannot read, which gives null here, while zero sizes are passed through.
     */
    public static ImageSize readImageSize(InputStream inputStream) {
        inputStream = BukaBup.wrapWithBuffer(inputStream, -1);
        ImageSize ret = null;
        int[] size = BukaBup.getImageSize(inputStream);
        if (size != null && size[0] > 0) {
            ret = new ImageSize(size[0], size[1]);
        } else {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(inputStream, null, options);
            if (options.outWidth >= 0 && options.outHeight >= 0) {
                ret = new ImageSize(options.outWidth, options.outHeight);
            }
        }

        return ret;
    }

    /**
     * File-path counterpart of the stream version, with the same order of checks and the same null
     * rule.
     */
    public static ImageSize readImageSize(String filename) {
        ImageSize ret = null;

        int[] size = BukaBup.getImageSize(filename);
        if (size != null && size[0] > 0) {
            ret = new ImageSize(size[0], size[1]);
        } else {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(filename, options);
            if (options.outWidth >= 0 && options.outHeight >= 0) {
                ret = new ImageSize(options.outWidth, options.outHeight);
            }
        }

        return ret;
    }
}

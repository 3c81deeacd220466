/*
 * Renders text as a square QR code bitmap about size pixels per side, drawing set modules in the
 * given color.
 */
package cn.elvetro.manga.util;

import android.graphics.Bitmap;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.util.Hashtable;

public final class QrCodeEncoder {
	public static Bitmap createQrCode(String content, int size, int color) throws WriterException {
        Hashtable<EncodeHintType, Object> hints = new Hashtable<EncodeHintType, Object>();  
        // UTF-8 keeps non-ASCII text intact, and level H is the highest correction level, so the
        // code can still be read with roughly 30% of it damaged.
        hints.put(EncodeHintType.CHARACTER_SET, "utf-8");  
        // 容错级别  
        hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);
        
        BitMatrix bitMatrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, size, size,hints); 
        
        // The matrix can be larger than the requested size when the code needs more modules, so
        // the bitmap takes its dimensions from the matrix.
        int width = bitMatrix.getWidth();  
        int height = bitMatrix.getHeight();  
        int[] pixels = new int[width * height];  
        
        for (int y = 0; y < height; y++) {  
            for (int x = 0; x < width; x++) {  
                // Unset modules stay 0, which in ARGB_8888 is fully transparent, so the background
                // shows through.
                if (bitMatrix.get(x, y)){
                	pixels[y * width + x] = color;             	
                }
            }  
        }  
        
        Bitmap bitmap = Bitmap.createBitmap(width, height,Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);  
        
        return bitmap;
	}
}

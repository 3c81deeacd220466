/*
 * Turns a size into a two-decimal string in KB, MB or GB, picking the largest unit the value
 * reaches; formatBytes takes bytes and formatKilobytes takes kilobytes.
 */
package cn.elvetro.manga.util;

public class FileSizeFormatter {
    /**
     * E.g. 1536 gives 1.50KB and 3145728 gives 3.00MB; String.format uses the default locale, so
     * the decimal separator may differ.
     */
    public static String formatBytes(float size) {
        if (size >= 1024.0f*1024.0f*1024.0f) {
            float tmpSize = size/1024.0f/1024.0f/1024.0f;
            return String.format("%.2f", tmpSize) + "GB";
        }
        else if (size >= 1024.0f*1024.0f) {
            float tmpSize = size/1024.0f/1024.0f;
            return String.format("%.2f", tmpSize) + "MB";
        } else {
            float tmpSize = size/1024.0f;
            return String.format("%.2f", tmpSize) + "KB";
        }
    }
    
    public static String formatKilobytes(float size) {
        if (size >= 1024.0f*1024.0f) {
            float tmpSize = size/1024.0f/1024.0f;
            return String.format("%.2f", tmpSize) + "GB";
        }
        else if (size >= 1024.0f) {
            float tmpSize = size/1024.0f;
            return String.format("%.2f", tmpSize) + "MB";
        } else {
            float tmpSize = size;
            return String.format("%.2f", tmpSize) + "KB";
        }
    }
}

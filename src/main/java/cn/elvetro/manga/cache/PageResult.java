/*
 * Result of fetching one page: bitmap, path, error code, orientation, clip rectangle and pieces;
 * errorCode defaults to 0.
 */
package cn.elvetro.manga.cache;

import android.graphics.Bitmap;
import android.graphics.Rect;

import cn.elvetro.manga.util.IntPoint;

class PageResult {
  public Bitmap bitmap = null;
  public String path;
  public int errorCode = 0;
  public int orientation = 0;
  public Rect clipRect = null;
  public IntPoint[] pieces = null;
  public int pageNo;
}

/*
 * Holds a decoded bitmap with its source id, label, offset, rotation and a scale that defaults to
 * 1.
 */
package cn.elvetro.manga.cache;

import android.graphics.Bitmap;

class DecodedPage {
  public int sourceId;

  public String label;

  public Bitmap bitmap;

  public int offsetX = 0;
  public int offsetY = 0;
  public int rotation = 0;
  public float scale = 1.0f;

  public DecodedPage() {
  }
}

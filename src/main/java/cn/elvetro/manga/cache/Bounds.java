/*
 * Plain mutable rectangle of four int edges, all starting at zero.
 */
package cn.elvetro.manga.cache;

class Bounds {
  public int left = 0;
  public int top = 0;
  public int right = 0;
  public int bottom = 0;

  public Bounds() {
  }
}

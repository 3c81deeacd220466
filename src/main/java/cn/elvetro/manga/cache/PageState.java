/*
 * Outcome of positioning on a page: status, path, position, window bounds and change flag.
 */
package cn.elvetro.manga.cache;

class PageState {
  public boolean changed;
  public int status;
  public String path;
  public int position;
  public int minPos;
  public int maxPos;
}

/*
 * Volume and page pair used to look up ImageCache entries.
 */
package cn.elvetro.manga.cache;

class ImageKey {
  public int volume = 0;
  public int page = 0;

  public ImageKey() {
  }

  public ImageKey(int volume, int page) {
    this.volume = volume;
    this.page = page;
  }
}

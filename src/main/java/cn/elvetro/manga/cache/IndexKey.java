/*
 * Volume and page pair matched against a PackHeader in IndexCache.
 */
package cn.elvetro.manga.cache;

class IndexKey {
  public int volume = 0;
  public int page = 0;

  public IndexKey() {
  }

  public IndexKey(int volume, int page) {
    this.volume = volume;
    this.page = page;
  }
}

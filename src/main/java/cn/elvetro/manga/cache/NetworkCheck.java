package cn.elvetro.manga.cache;

/**
 * Asked before a page or index is fetched from the network: a true answer means the network may
 * be used; with false only local copies are read.
 */
public interface NetworkCheck {
	boolean isNetworkAllowed();
}

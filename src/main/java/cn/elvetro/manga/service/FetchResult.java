package cn.elvetro.manga.service;

/**
 * The status code of a chapter fetch and whether its download made progress. Both fields are public and mutable.
 */
class FetchResult {
    public int status = 0;
    public boolean started = false;

    public FetchResult(int status, boolean started) {
        this.status = status;
        this.started = started;
    }
}

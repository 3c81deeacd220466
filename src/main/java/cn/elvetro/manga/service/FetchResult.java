package cn.elvetro.manga.service;

/**
 * Holds a value with an enabled flag. Both fields are public and mutable.
 */
class FetchResult {
    public int value = 0;
    public boolean enabled = false;

    public FetchResult(int value, boolean enabled) {
        this.value = value;
        this.enabled = enabled;
    }
}

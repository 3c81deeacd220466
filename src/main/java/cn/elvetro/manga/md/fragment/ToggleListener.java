package cn.elvetro.manga.md.fragment;

/**
 * Receives the parent page's new visibility.
 */
public interface ToggleListener {
    void onParentVisibilityChanged(boolean visible);
}

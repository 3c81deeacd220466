package cn.elvetro.manga.md.fragment;

/**
 * Receives the new checked state after a toggle.
 */
public interface ToggleListener {
    void onToggled(boolean isChecked);
}

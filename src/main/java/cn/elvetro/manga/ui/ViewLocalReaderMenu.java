/*
 * Reader menu that adds three buttons once the base menu has finished its own init; each button
 * takes its id, title and icon from the same index of three arrays.
 */
package cn.elvetro.manga.ui;

import android.content.Context;
import android.util.AttributeSet;

public class ViewLocalReaderMenu extends ViewReaderMenu {

    /**
     * Parallel arrays: index i in menuIds, menuIcons and menuTitles describes one button, so all
     * three need the same length and order.
     */
    private static final int[] menuIds = new int[]{
            204,
            203,
            202
    };

    private static final int[] menuIcons = new int[]{
            R.drawable.icon_rm_setting,
            R.drawable.icon_rm_rotate,
            R.drawable.icon_rm_brightness
    };

    private static final int[] menuTitles = new int[]{
            R.string.readMenuReadingOrder,
            R.string.readMenuRotatePort,
            R.string.readMenuBrightness
    };

    public ViewLocalReaderMenu(Context context) {
        super(context);
    }

    public ViewLocalReaderMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ViewLocalReaderMenu(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void init() {
        super.init();

        // Bounded by menuIds, so the other two arrays must be at least as long.
        for (int i = 0; i < menuIds.length; i++) {
            addMenuButton(menuIds[i], menuTitles[i], menuIcons[i]);
        }
    }

}

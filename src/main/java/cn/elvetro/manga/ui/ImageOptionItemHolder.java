/*
 * Holds public references to one option row's root layout, title, subtitle, icon and badge views.
 */
package cn.elvetro.manga.ui;

import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

class ImageOptionItemHolder {
    public LinearLayout root;
    public TextView titleView;
    public TextView subtitleView;
    public ImageView iconView;
    public TextView badgeView;
}

/*
 * Reader menu that adds five buttons to the inherited menu: picture, bookmark, brightness, rotate
 * and settings. It also puts a picture-quality button between two thin dividers in the top bar.
 * create returns the hd ReaderMenuView for official builds and this class otherwise.
 * setReadQuality maps the quality value to one of two HTML strings shown on that button.
 */
package cn.elvetro.manga.ui;

import android.content.Context;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.elvetro.manga.logic.VersionType;
import cn.elvetro.manga.util.DisplayUtil;

public class ReaderMenuFull extends ViewReaderMenu {
    /**
     * menuIds, menuIcons and menuTitles are parallel arrays in which entry i of each describes the
     * same button, so they must keep the same length and order.
     */
    private static final int[] menuIds = new int[] {
            200,
            201,
            202,
            203,
            204,
    };

    private static final int menuIcons[] = {
            R.drawable.icon_rm_pic,
            R.drawable.icon_rm_bookmark,
            R.drawable.icon_rm_brightness,
            R.drawable.icon_rm_rotate,
            R.drawable.icon_rm_setting,
    };

    private static final int menuTitles[] = {
            R.string.readMenuPic,
            R.string.readMenuBookmark,
            R.string.readMenuBrightness,
            R.string.readMenuRotatePort,
            R.string.readMenuSetting,
    };

    private TextView picQualityText;

    public ReaderMenuFull(Context context) {
        super(context);
    }

    public static ReaderMenuFull create(Context context) {
        return VersionType.isOfficialVersion()?
                new cn.elvetro.manga.ui.hd.ReaderMenuView(context):
                new ReaderMenuFull(context);
    }

    private void initAnimations() {
        int barHeight = DisplayUtil.dipToPx(30, getContext());
        // One pixel wide and 30dp tall; this one params object is shared by both dividers.
        LinearLayout.LayoutParams barlp = new LinearLayout.LayoutParams(1, barHeight);
        barlp.gravity = Gravity.CENTER_VERTICAL;
        View v = new View(getContext());
        v.setLayoutParams(barlp);
        v.setBackgroundColor(getResources().getColor(R.color.hintColor3));
        // Inserts at indices 1, 2 and 3 in turn, so the top bar's first child stays first and the
        // children after it shift right.
        menuTopBar.addView(v, 1);

        picQualityText = (TextView) LayoutInflater.from(getContext()).inflate(getTopBarBtnLayout(), menuTopBar, false);
        menuTopBar.addView(picQualityText, 2);

        v = new View(getContext());
        v.setLayoutParams(barlp);
        v.setBackgroundColor(getResources().getColor(R.color.hintColor3));
        menuTopBar.addView(v, 3);

        // Tag 500 identifies this button to the shared buttonClickListener.
        picQualityText.setTag(500);
        picQualityText.setOnClickListener(buttonClickListener);
    }

    @Override
    protected void init() {
        super.init();

        for (int i=0; i<menuIds.length; i++) {
            addMenuButton(menuIds[i], menuTitles[i], menuIcons[i]);
        }

        initAnimations();
    }

    /**
     * Subclasses can override this to give the quality button a different layout.
     */
    protected int getTopBarBtnLayout() {
        return R.layout.item_reader_menu_top_btn;
    }

    public void setPicQualityText(CharSequence text) {
        // Guards against calls made before init has created the button.
        if (picQualityText != null)
            picQualityText.setText(text);
    }

    public void setReadQuality(int quality) {
        // Quality 0 picks picQuality1 and any other value picks picQuality2; the chosen string is
        // parsed as HTML.
        int resId = (quality==0)?R.string.picQuality1:R.string.picQuality2;
        setPicQualityText(Html.fromHtml(getContext().getResources().getString(resId)));
    }
}

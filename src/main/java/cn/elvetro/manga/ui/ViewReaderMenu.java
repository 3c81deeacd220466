/*
 * Implements the reader's overlay menu: a top bar and a bottom bar that slide in and out, a page
 * seek bar and a row of buttons added at run time. init inflates the layout, binds fields through
 * ButterKnife, converts paddings to pixels and builds four slide animations. showMenu and hide
 * each start a pair of animations and count them in animatingCount. MenuAnimationListener marks
 * the menu shown when a show starts and hides the view once both hide animations end. Button
 * clicks go through onButtonClicked, which hides the menu and, 350 ms later, passes a code to the
 * PageListener; releasing the seek bar reports the chosen zero-based page. Showing and hiding also
 * switch the system bars according to the immersive-mode setting.
 */
package cn.elvetro.manga.ui;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.text.Html;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import cn.elvetro.manga.logic.ReaderListeners;
import cn.elvetro.manga.logic.SettingsPrefs;
import cn.elvetro.manga.util.DisplayUtil;
import cn.elvetro.manga.util.StatusBarUtils;

import java.util.ArrayList;

public class ViewReaderMenu extends RelativeLayout {
    /**
     * Holds dp values until init converts both paddings to pixels; after that they are pixel
     * counts used by updateMenuButton.
     */
    public int iconPadding = 2;
    public int buttonPadding = 6;

    /**
     * Each of the four animations gets its own listener; animType decides whether a start or an
     * end changes menuShown.
     */
    class MenuAnimationListener implements Animation.AnimationListener {
        public int animType;

        public MenuAnimationListener(int type) {
            animType = type;
        }

        @Override
        public void onAnimationEnd(Animation arg0) {
            animatingCount--;
            // A show or hide starts two animations that share the counter, so the menu is only
            // marked hidden and set GONE after both bars have finished sliding out.
            if (animatingCount == 0) {
                if (animType == SLIDE_TOP_OUT || animType == SLIDE_BOTTOM_OUT) {
                    menuShown = false;
                    ViewReaderMenu.this.setVisibility(View.GONE);
                }
            }
        }

        @Override
        public void onAnimationRepeat(Animation arg0) {
        }

        @Override
        public void onAnimationStart(Animation arg0) {
            if (animType == SLIDE_TOP_IN || animType == SLIDE_BOTTOM_IN) {
                // Set when sliding in starts rather than when it ends, so isMenuVisible and hide
                // see the menu as shown during the slide.
                menuShown = true;
            }
        }
    }

    private static final int SLIDE_BOTTOM_IN = 1;
    private static final int SLIDE_BOTTOM_OUT = 2;
    private static final int SLIDE_TOP_IN = 3;
    private static final int SLIDE_TOP_OUT = 4;

    /**
     * Records what a run-time button was created with; its id doubles as the button view's tag.
     */
    class  MenuButton {
        public int id;
        public int iconRes;
        public int textRes;

        public MenuButton(int id, int textRes, int iconRes) {
            this.id = id;
            this.textRes = textRes;
            this.iconRes = iconRes;
        }
    }

    @BindView(R.id.menuButtonsContainer)
    protected LinearLayout menuButtonsContainer;

    @BindView(R.id.menuBottomBarWrapper)
    protected LinearLayout menuBottomBarWrapper;
    @BindView(R.id.menuBottomBar)
    protected LinearLayout menuBottomBar;

    @BindView(R.id.menuTopBarWrapper)
    protected LinearLayout menuTopBarWrapper;
    @BindView(R.id.menuTopBar)
    protected LinearLayout menuTopBar;

    @BindView(R.id.pageSeekBar)
    protected SeekBar pageSeekBar;
    @BindView(R.id.pageProgressText)
    protected TextView pageProgressText;

    @BindView(R.id.menuTipsButton)
    protected Button menuTipsButton;
    @BindView(R.id.menuMangaInfo)
    protected TextView menuMangaInfo;

    /**
     * Receives page selections and button codes; it may be null, and then those events are
     * dropped.
     */
    protected ReaderListeners.PageListener pageListener;

    private Animation bottomShowAnim = null;
    private Animation bottomHideAnim = null;
    private Animation topShowAnim = null;
    private Animation topHideAnim = null;
    /**
     * Number of slide animations still running: +2 for each show or hide started, -1 for each end.
     */
    private int animatingCount = 0;
    private boolean menuShown = false;

    private ArrayList<MenuButton> menuButtons = new ArrayList<MenuButton>();

    public ViewReaderMenu(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public ViewReaderMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ViewReaderMenu(Context context) {
        super(context);
        init();
    }

    /**
     * RELATIVE_TO_SELF makes fromY and toY fractions of the bar's own height: 1 starts a full
     * height below its place, -1 a full height above. Each slide lasts 300 ms and runs at constant
     * speed.
     */
    private TranslateAnimation createSlideAnimation(int type, float fromY, float toY) {
        TranslateAnimation anim = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, fromY,
                Animation.RELATIVE_TO_SELF, toY);
        anim.setDuration(300);
        anim.setAnimationListener(new MenuAnimationListener(type));
        anim.setInterpolator(new LinearInterpolator());
        return anim;
    }

    private void initAnimations() {
        bottomShowAnim = createSlideAnimation(SLIDE_BOTTOM_IN, 1, 0);
        bottomHideAnim = createSlideAnimation(SLIDE_BOTTOM_OUT, 0, 1);
        topShowAnim = createSlideAnimation(SLIDE_TOP_IN, -1, 0);
        topHideAnim = createSlideAnimation(SLIDE_TOP_OUT, 0, -1);
    }

    private boolean isAnimating() {
        return animatingCount > 0;
    }

    protected CharSequence formatPageProgress(int progress, int max) {
        // Both values are zero-based, so one is added to each. With progress 4 and max 19, this
        // shows "5/20", with the 5 colored.
        return Html.fromHtml("<font color=\"#dd7f1f\">" + (progress + 1) + "</font>/" + (max + 1));
    }

    /**
     * inflate the layout and initialize the views
     */
    protected void init() {
        // Inflating with this view as root attaches the children. ButterKnife.bind then fills the
        // @BindView fields and hooks @OnClick, so it must come after inflation.
        LayoutInflater.from(getContext()).inflate(getMenuLayout(), this);
        ButterKnife.bind(this);

        // Starts hidden; only showMenu makes it visible.
        setVisibility(View.GONE);

        // Converts the dp defaults to pixels for this screen.
        buttonPadding = DisplayUtil.dipToPx(buttonPadding, getContext());
        iconPadding = DisplayUtil.dipToPx(iconPadding, getContext());;

        initAnimations();

        pageSeekBar.setOnSeekBarChangeListener(new PageSeekListener());
    }

    public void addMenuButton(int id, int textRes, int iconRes) {
        if (menuButtonsContainer != null) {
            // Records the button so updateMenuButton can find it by id later; if the container is
            // null, nothing is recorded or shown.
            menuButtons.add(new MenuButton(id, textRes, iconRes));

            Button btn = (Button)LayoutInflater.from(getContext()).inflate(
                    getMenuBtnLayout(), menuButtonsContainer, false);
            btn.setText(textRes);
            // The tag is a boxed Integer. findViewWithTag compares tags with equals, and
            // dispatchButtonClick reads the tag back as the code to report.
            btn.setTag(id);
            btn.setCompoundDrawablesWithIntrinsicBounds(null,
                    getResources().getDrawable(iconRes), null, null);
            btn.setOnClickListener(buttonClickListener);
            menuButtonsContainer.addView(btn);
        }
    }

    @OnClick({R.id.menuTipsButton, R.id.menuMangaInfo})
    protected void onButtonClicked(View v) {
        // The dispatch is delayed (350 ms) past the 300 ms slide-out that hide starts, so the
        // listener runs after the menu has left the screen.
        dispatchButtonClick(v);
        hide();
    }

    protected final View.OnClickListener buttonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            onButtonClicked(v);
        }
    };

    /**
     * Only user drags refresh the label; programmatic setPage calls do not.
     */
    protected void updatePageProgress(int progress, boolean fromUser) {
        if (fromUser) {
            pageProgressText.setText(formatPageProgress(progress, pageSeekBar.getMax()));
        }
    }

    /**
     * page seek bar dragging listener, note the progress starts with 0
     */
    private class PageSeekListener implements SeekBar.OnSeekBarChangeListener {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            updatePageProgress(progress, fromUser);
        }

        @Override
        public void onStartTrackingTouch(SeekBar arg0) {
            beginSeek();
        }

        @Override
        public void onStopTrackingTouch(SeekBar arg0) {
            endSeek();
        }
    }

    /**
     * start seek handler
     */
    protected void beginSeek() {
        // With a max of 1 or less (two pages or fewer) no label is shown. Otherwise the label is
        // stretched to the seek bar's width before it appears.
        if (pageSeekBar.getMax() > 1) {
            pageProgressText.getLayoutParams().width = pageSeekBar.getWidth();
            pageProgressText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * stop seek handler
     */
    protected void endSeek() {
        pageProgressText.setVisibility(View.GONE);

        if (pageListener != null) {
            // Reports the zero-based page where the drag ended.
            pageListener.onPageSelected(pageSeekBar.getProgress());
        }
    }

    /**
     * dispatch the button click
     */
    protected void dispatchButtonClick(final View v) {
        postDelayed(new Runnable() {
            @Override
            public void run() {
                if (pageListener != null) {
                    // The info text reports 100, the tips button 101 and run-time buttons their id
                    // tag. A run-time button with id 100 or 101 would look the same to the
                    // listener.
                    if (v == menuMangaInfo) {
                        pageListener.onPageChanged(100);
                    } else if (v == menuTipsButton) {
                        pageListener.onPageChanged(101);
                    } else if (v != null && v.getTag() instanceof Integer) {
                        pageListener.onPageChanged((Integer)v.getTag());
                    }
                }
            }
        }, 350);
    }

    public boolean isMenuVisible() {
        return menuShown;
    }

    /**
     * Returns true only when the menu was shown and immersive mode is off; when nothing was shown
     * it returns false and does nothing.
     */
    public boolean hideMenu() {
        if (menuShown) {
            hide();
            return !SettingsPrefs.getInstance().isUseImmersiveMode(getContext());
        }
        return false;
    }

    public boolean setItemText(int id, int textRes) {
        return updateMenuButton(id, textRes, 0);
    }

    /**
     * Updates only the first record whose id matches. It returns true only if that button view is
     * also found; setItemText passes iconRes 0, which stores 0 in the record but leaves the
     * button's drawable untouched.
     */
    public boolean updateMenuButton(int id, int textRes, int iconRes) {
        if (menuButtons == null || menuButtons.size() < 1) {return false;}

        for (MenuButton item : menuButtons) {
            if (item.id == id) {
                item.iconRes = iconRes;
                item.textRes = textRes;

                // Searches this view's subtree for the Integer tag that addMenuButton set.
                Button btn = (Button)findViewWithTag(id);
                if (btn != null) {
                    btn.setText(textRes);
                    if (iconRes > 0) {
                        btn.setPadding(0, buttonPadding, 0, buttonPadding);
                        btn.setCompoundDrawablePadding(iconPadding);
                        btn.setCompoundDrawablesWithIntrinsicBounds(null,
                                getResources().getDrawable(iconRes), null, null);
                    }
                    return true;
                }
            }
        }

        return false;
    }
    /**
     * show the menu
     */
    public void showMenu() {
        // Ignored while already shown, while any slide is running, or when the bars are not bound.
        if (menuShown || isAnimating() ||
                menuBottomBarWrapper == null || menuTopBarWrapper == null) {
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // The context must be an Activity, or this cast throws.
            final Activity activity = (Activity)getContext();
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            if (SettingsPrefs.getInstance().isUseImmersiveMode(getContext())) {
                // Immersive mode lays content out behind both the status bar and the navigation
                // bar. The top bar is therefore padded by the status bar's height, and in portrait
                // the bottom bar is padded by the navigation bar's height; otherwise the bottom
                // bar gets no padding.
                int visibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
                activity.getWindow().getDecorView().setSystemUiVisibility(visibility);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    activity.getWindow().setNavigationBarColor(Color.TRANSPARENT);
                    activity.getWindow().setStatusBarColor(Color.TRANSPARENT);
                }
                menuTopBar.setPadding(0, StatusBarUtils.getStatusBarHeight(getContext()), 0, 0);
                int orientation = getResources().getConfiguration().orientation;
                if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                    menuBottomBar.setPadding(0, 0, 0, StatusBarUtils.getNavigationBarHeight(getContext()));
                } else {
                    menuBottomBar.setPadding(0, 0, 0, 0);
                }
            } else {
                // Without immersive mode only the status bar area is shared, so only the top bar
                // is padded.
                int visibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
                activity.getWindow().getDecorView().setSystemUiVisibility(visibility);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    activity.getWindow().setStatusBarColor(Color.TRANSPARENT);
                }
                menuTopBar.setPadding(0, StatusBarUtils.getStatusBarHeight(getContext()), 0, 0);
                menuBottomBar.setPadding(0, 0, 0, 0);
            }
        }
        setVisibility(View.VISIBLE);

        menuBottomBarWrapper.startAnimation(bottomShowAnim);
        menuTopBarWrapper.startAnimation(topShowAnim);

        // Two animations were started; both must end before the counter returns to zero.
        animatingCount += 2;
    }

    /**
     * hide the menu
     */
    public void hide() {
        if (!menuShown) {
            return;
        }

        // The slide-out starts only when nothing is animating, but the system-bar state below is
        // applied either way.
        if (!isAnimating() && menuBottomBarWrapper != null && menuTopBarWrapper != null) {
            menuBottomBarWrapper.startAnimation(bottomHideAnim);
            menuTopBarWrapper.startAnimation(topHideAnim);
            animatingCount += 2;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Activity activity = (Activity)getContext();
            if (SettingsPrefs.getInstance().isUseImmersiveMode(getContext())) {
                activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                // Sticky immersive flags hide both system bars, which return briefly when the user
                // swipes from an edge.
                int visibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN;
                activity.getWindow().getDecorView().setSystemUiVisibility(visibility);
            } else {
                // Without immersive mode, the window's fullscreen flag hides the status bar.
                activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Any touch not used by a child closes the menu and is consumed, so it never reaches the
        // views underneath.
        hide();
        return true;
    }

    /**
     * Subclasses may return another layout, but it must contain every id the binding requires,
     * because a missing one throws.
     */
    protected int getMenuLayout() {
        return R.layout.view_reader_menu;
    }

    protected int getMenuBtnLayout() {
        return R.layout.item_reader_menu_btn;
    }


    public void setICommandListener(ReaderListeners.PageListener listener) {
        pageListener = listener;
    }

    public void setMangaInfo(String value) {
        if (menuMangaInfo != null) {
            menuMangaInfo.setText(value);
        }
    }

    public void setOrientation(int orientation) {
        if (menuBottomBarWrapper != null) {
            // Portrait lays the bottom bar out horizontally; every other orientation lays it out
            // vertically.
            menuBottomBar.setOrientation(
                    orientation == Configuration.ORIENTATION_PORTRAIT ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
        }
    }

    public void setPage(int page) {
        if (pageSeekBar != null) {
            pageSeekBar.setProgress(page);
        }
    }

    public void setPageCount(int pageCount) {
        if (pageSeekBar != null) {
            // Progress is zero-based, so 20 pages give a range of 0 to 19.
            pageSeekBar.setMax(pageCount - 1);
        }
    }

    public void setRegionBtn(int textIdRes) {
        if (menuTipsButton != null) {
            menuTipsButton.setText(textIdRes);
        }
    }
}

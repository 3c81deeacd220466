/*
 * Builds a reading-settings screen with two pages in a ViewPager, kept in step with a radio-group
 * tab bar: one page for choosing a horizontal or vertical reading mode and its option, one for
 * advanced reading switches. onCreate sets the layout, initViews builds both pages (the mode page
 * first reads the launching intent through loadReadMode), and bindListeners connects the tabs and
 * the pager. Each click writes SettingsPrefs at once. A chosen mode is reported to the caller
 * through setResult with code 100 and the extra "newreadmode". modeState holds the orientation and
 * the selected option index for each orientation, and refreshModeViews draws them.
 */
package cn.elvetro.manga.ui;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import cn.elvetro.manga.logic.ModeResolver;
import cn.elvetro.manga.logic.SettingsPrefs;
import cn.elvetro.manga.logic.VersionType;

public class ActivitySettingRead extends BukaTranslucentActivity implements ViewPager.OnPageChangeListener, View.OnClickListener, RadioGroup.OnCheckedChangeListener {
    /**
     * Colors for the orientation labels in refreshModeViews: orange behind the active one, gray
     * text on dark behind the inactive one.
     */
    private final static int COLOR_ORANGE = Color.rgb(215, 95, 33);
    private final static int COLOR_GRAY = Color.rgb(127, 127, 127);
    private final static int COLOR_DARK = Color.rgb(45, 45, 45);

    private SettingPagerAdapter pagerAdapter;
    /**
     * Index 0 holds the mode page and index 1 the advanced page; the adapter's page count is this
     * array's length, so there are two pages.
     */
    private View[] pageViews = new View[2];
    private ViewPager viewPager;

    private RadioGroup topTabGroup;
    private LinearLayout rootLayout;
    /**
     * Holds the mode from the intent's "readmode" extra, and later the last mode passed to
     * finishWithMode.
     */
    private int readMode = 0;
    /**
     * Set once any mode is reported, so a later finishWithMode(-1) does not replace the result
     * that carries "newreadmode" with a plain one.
     */
    private boolean modeChanged = false;

    /**
     * vertical chooses which option panel is shown; horzPage (1..4) and vertPage (1..3) are the
     * indexes of the checked option in each panel; readMode copies the intent's mode.
     */
    private class ModeState {
        boolean vertical;
        int vertPage;
        int horzPage;
        int readMode;
    }

    /**
     * With the defaults (vertical false, both pages 0), the horizontal panel is shown with no
     * option checked, because no index matches 0; this is the state when loadReadMode returns
     * false.
     */
    private ModeState modeState = new ModeState();
    private TextView horzModeLabel;
    private TextView vertModeLabel;
    private LinearLayout horzPanel;
    private LinearLayout vertPanel;

    private CheckBox volumeJumpCheck;
    private CheckBox reverseLandscapeCheck;
    private CheckBox showPageInfoCheck;
    private CheckBox doubleClickEnlargeCheck;
    private CheckBox immersiveModeCheck;
    private CheckBox portRtlCheck;
    private CheckBox optimizeDisplayCheck;

    // Maps a read mode to the index of the selected horizontal option (1..4).
    private int toHorzPageIndex(int readMode) {
        // Modes not listed fall back to index 1; for example 2, 4 and 92 all map to the flow
        // option.
        int page = 1;
        switch (readMode) {
            case 1:
                page = 2;
                break;
            case 7:
                page = 3;
                break;
            case 8:
                page = 4;
                break;
        }

        return page;
    }

    // Maps a read mode to the index of the selected vertical option (1..3).
    private int toVertPageIndex(int readMode) {
        // Any other mode falls back to index 1, the slide option; for example 3 maps to 1, and 5
        // and 9 both map to 3.
        int page = 1;
        switch (readMode) {
            case 5:
            case 9:
                page = 3;
                break;
            case 6:
                page = 2;
                break;
        }
        return page;
    }

    /**
     * A mode of 0 or more is stored and returned as the extra; a negative mode means no new mode.
     * For example, choosing mode 7 and then toggling RTL keeps the result that carries
     * "newreadmode" 7, while toggling RTL alone sets code 100 with no data.
     */
    private void finishWithMode(int readMode) {
        if (readMode >= 0) {
            modeChanged = true;
            this.readMode = readMode;
            Intent data = new Intent();
            data.putExtra("newreadmode", this.readMode);
            setResult(100, data);
        } else if (!modeChanged)
            setResult(100);
    }

    /**
     * Reads the panel and label fields set in createModeView, so it can run only after that method
     * has inflated them; the argument is not consulted.
     */
    private void refreshModeViews(ViewGroup view) {
        if (!modeState.vertical) {
            horzPanel.setVisibility(View.VISIBLE);
            vertPanel.setVisibility(View.GONE);

            // Each option box is checked only when its index equals the stored one, which clears
            // the previously chosen option.
            setCheckedById(modeState.horzPage == 1, R.id.set_horz_flow_page_button, horzPanel);
            setCheckedById(modeState.horzPage == 2, R.id.set_smt_clip_page_button, horzPanel);
            setCheckedById(modeState.horzPage == 3, R.id.set_horz_flip_page_button, horzPanel);
            setCheckedById(modeState.horzPage == 4, R.id.set_horz_flip_page_rtl_button, horzPanel);
        } else {
            horzPanel.setVisibility(View.GONE);
            vertPanel.setVisibility(View.VISIBLE);

            setCheckedById(modeState.vertPage == 1, R.id.set_vert_mode_slide_page_button, vertPanel);
            setCheckedById(modeState.vertPage == 2, R.id.set_vert_mode_slide_page_clip_bord_button, vertPanel);
            setCheckedById(modeState.vertPage == 3, R.id.set_vert_mode_flow_page_button, vertPanel);
        }

        if (!modeState.vertical) {
            horzModeLabel.setTextColor(Color.WHITE);
            horzModeLabel.setBackgroundColor(COLOR_ORANGE);
            vertModeLabel.setTextColor(COLOR_GRAY);
            vertModeLabel.setBackgroundColor(COLOR_DARK);
        } else {
            vertModeLabel.setTextColor(Color.WHITE);
            vertModeLabel.setBackgroundColor(COLOR_ORANGE);
            horzModeLabel.setTextColor(COLOR_GRAY);
            horzModeLabel.setBackgroundColor(COLOR_DARK);
        }
    }

    /**
     * Assumes the id names a CheckBox inside the given panel.
     */
    private void setCheckedById(boolean checked, int id, View view) {
        CheckBox box = (CheckBox) view.findViewById(id);
        box.setChecked(checked);
    }

    /**
     * Serves the two pre-built views from pageViews rather than inflating pages on demand.
     */
    private class SettingPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return pageViews.length;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The view is added at the position's index and returned as its own key, which
            // isViewFromObject matches by identity.
            container.addView(pageViews[position], position);
            return pageViews[position];
        }

    }

    /**
     * Both page views must be in pageViews before setAdapter, because the adapter reads the array
     * as soon as it is attached.
     */
    private void initViews() {
        rootLayout = (LinearLayout) findViewById(R.id.root_layout);
        topTabGroup = (RadioGroup) findViewById(R.id.rg_text_top);
        viewPager = (ViewPager) findViewById(R.id.view_pager);
        pagerAdapter = new SettingPagerAdapter();
        pageViews[0] = createModeView();
        pageViews[1] = createAdvanceView();
        viewPager.setAdapter(pagerAdapter);
    }

    private void bindListeners() {
        topTabGroup.setOnCheckedChangeListener(this);
        viewPager.setOnPageChangeListener(this);
    }

    /**
     * loadReadMode must run before refreshModeViews so that modeState holds the intent's mode;
     * initHorzView and initVertView set the panel fields that refreshModeViews uses.
     */
    private View createModeView() {
        loadReadMode();
        ViewGroup modeViewPage = (ViewGroup) View.inflate(this, R.layout.view_setting_read, null);

        horzModeLabel = (TextView) modeViewPage.findViewById(R.id.read_set_mode_horz);
        vertModeLabel = (TextView) modeViewPage.findViewById(R.id.read_set_mode_vert);

        LinearLayout modeSetPanel = (LinearLayout) modeViewPage.findViewById(R.id.view_setting_read_mode);
        initHorzView();
        initVertView();
        modeSetPanel.addView(horzPanel);
        modeSetPanel.addView(vertPanel);

        horzModeLabel.setOnClickListener(this);
        vertModeLabel.setOnClickListener(this);

        refreshModeViews(modeViewPage);
        return modeViewPage;
    }

    private void initHorzView() {
        horzPanel = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.view_setting_horz, null);

        // The official build hides the smart-clip option; other builds hide both flip options.
        // Click listeners are still attached to all four rows below.
        if (VersionType.isOfficialVersion()) {
            horzPanel.findViewById(R.id.set_smt_clip_page).setVisibility(View.GONE);
        } else {
            horzPanel.findViewById(R.id.set_horz_flip_page).setVisibility(View.GONE);
            horzPanel.findViewById(R.id.set_horz_flip_page_rtl).setVisibility(View.GONE);
        }

        int[] viewIds = {
                R.id.set_horz_flow_page,
                R.id.set_smt_clip_page,
                R.id.set_horz_flip_page,
                R.id.set_horz_flip_page_rtl
        };
        for (int id : viewIds) {
            View modeView = horzPanel.findViewById(id);
            modeView.setOnClickListener(this);
        }
    }

    private void initVertView() {
        vertPanel = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.view_setting_vert, null);
        int[] viewIds = {
                R.id.set_vert_mode_flow_page,
                R.id.set_vert_mode_slide_page,
                R.id.set_vert_mode_slide_page_clip_bord
        };
        for (int id : viewIds) {
            View modeView = vertPanel.findViewById(id);
            modeView.setOnClickListener(this);
        }
    }

    /**
     * Returns false and leaves modeState at its default when "readmode" is missing or 0. Modes 1, 2, 4, 7,
     * 8 and 92 count as horizontal and everything else as vertical. The other orientation's option
     * comes from its stored preference, where 0 means nothing is stored.
     */
    private boolean loadReadMode() {
        int mode = getIntent().getIntExtra("readmode", 0);

        if (mode != 0) {
            readMode = mode;
            // The recommended mode is used only as a hint to ModeResolver, when the other
            // orientation has no stored option.
            int recomReadMode = getIntent().getIntExtra("recomreadmode", 0);

            modeState = new ModeState();
            modeState.readMode = mode;

            int vertPage, horzPage;

            // these read modes are horizontal ones
            if (mode == 1 || mode == 2 || mode == 4 ||
                    mode == 7 || mode == 8 || mode == 92) {
                modeState.vertical = false;

                horzPage = toHorzPageIndex(mode);
                // For a horizontal mode the vertical index comes from preferences. For example,
                // mode 7 gives horzPage 3; if no vertical option is stored and ModeResolver
                // returns 6, vertPage becomes 2.
                vertPage = SettingsPrefs.getInstance().getVertReadMode(this);
                if (vertPage == 0) {
                    int fallbackVerticalMode = ModeResolver.fallbackForMode(this, recomReadMode);
                    vertPage = toVertPageIndex(fallbackVerticalMode);
                }

            } else {
                modeState.vertical = true;

                vertPage = toVertPageIndex(mode);
                // For a vertical mode, the stored horizontal index is used, or else ModeResolver's
                // device-based fallback converted by toHorzPageIndex.
                horzPage = SettingsPrefs.getInstance().getHorzReadMode(this);
                if (horzPage == 0) {
                    int fallbackHorizontalMode = ModeResolver.fallbackForDevice(this, recomReadMode);
                    horzPage = toHorzPageIndex(fallbackHorizontalMode);
                }
            }

            modeState.vertPage = vertPage;
            modeState.horzPage = horzPage;

            return true;
        }

        return false;
    }

    /**
     * Each box starts from its stored preference. Clicks are taken on the surrounding rows, and
     * onClick flips the box and the preference together.
     */
    private View createAdvanceView() {
        View view = View.inflate(this, R.layout.view_setting_advance, null);

        volumeJumpCheck = (CheckBox) view.findViewById(R.id.cb_adv_volume_button_jump_page_button);
        reverseLandscapeCheck = (CheckBox) view.findViewById(R.id.cb_adv_reverse_landscape_button);
        showPageInfoCheck = (CheckBox) view.findViewById(R.id.cb_adv_show_page_info_button);
        doubleClickEnlargeCheck = (CheckBox) view.findViewById(R.id.cb_adv_double_click_enlarge_button);
        immersiveModeCheck = (CheckBox) view.findViewById(R.id.cb_adv_use_immersive_mode_button);
        portRtlCheck = (CheckBox) view.findViewById(R.id.cb_adv_port_reading_rtl_button);
        optimizeDisplayCheck = (CheckBox) view.findViewById(R.id.cb_adv_optimize_display_button);

        volumeJumpCheck.setChecked(SettingsPrefs.getInstance().isVolumeKey(this));
        reverseLandscapeCheck.setChecked(SettingsPrefs.getInstance().isReverseLandscape(this));
        showPageInfoCheck.setChecked(SettingsPrefs.getInstance().isClipInfo(this));
        doubleClickEnlargeCheck.setChecked(SettingsPrefs.getInstance().isDtToEnlarge(this));
        immersiveModeCheck.setChecked(SettingsPrefs.getInstance().isUseImmersiveMode(this));
        portRtlCheck.setChecked(SettingsPrefs.getInstance().isVertReadingRtl(this));
        optimizeDisplayCheck.setChecked(SettingsPrefs.getInstance().isOptimizeDisplay(this));

        view.findViewById(R.id.set_adv_volume_button_jump_page).setOnClickListener(this);
        view.findViewById(R.id.set_adv_reverse_landscape).setOnClickListener(this);
        view.findViewById(R.id.set_adv_show_page_info).setOnClickListener(this);
        view.findViewById(R.id.set_adv_double_click_enlarge).setOnClickListener(this);
        view.findViewById(R.id.set_adv_use_immersive_mode).setOnClickListener(this);
        view.findViewById(R.id.set_adv_port_reading_rtl).setOnClickListener(this);
        view.findViewById(R.id.set_adv_optimize_display).setOnClickListener(this);

        return view;
    }

    @Override
    public void onInsetsChanged(int left, int top, int right, int bottom) {
        super.onInsetsChanged(left, top, right, bottom);
        // Only the top inset is applied, as top padding on the root, so content starts below the
        // status area.
        rootLayout.setPadding(0, top, 0, 0);
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int buttonId) {
        // Tabs drive the pager; onPageSelected does the reverse, so either control keeps the other
        // in step.
        switch (buttonId) {
            case R.id.rb_setting_advance:
                viewPager.setCurrentItem(1);
                break;
            case R.id.rb_setting_readmode:
                viewPager.setCurrentItem(0);
                break;
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.read_set_mode_horz:
            case R.id.read_set_mode_vert: {
                // Clicking either label flips the orientation. Going to vertical stores default
                // "2" and reports mode 90; going to horizontal stores "3" and reports 91.
                if (modeState.vertical) {
                    modeState.vertical = false;
                    SettingsPrefs.getInstance().setDefReadMode(this, "3");
                    finishWithMode(91);
                } else {
                    modeState.vertical = true;
                    SettingsPrefs.getInstance().setDefReadMode(this, "2");
                    finishWithMode(90);
                }
                refreshModeViews((ViewGroup) pageViews[0]);
            }
            break;
            // Horizontal options store default "3" and their index, then report a mode: index 1
            // reports 2, 2 reports 1, 3 reports 7, 4 reports 8. toHorzPageIndex maps each of these
            // modes back to the same index.
            case R.id.set_horz_flow_page: {
                SettingsPrefs.getInstance().setDefReadMode(this, "3");
                SettingsPrefs.getInstance().setHorzReadMode(this, 1);
                modeState.horzPage = 1;
                finishWithMode(2);
                refreshModeViews((ViewGroup) pageViews[0]);
            }
            break;
            case R.id.set_smt_clip_page: {
                SettingsPrefs.getInstance().setDefReadMode(this, "3");
                SettingsPrefs.getInstance().setHorzReadMode(this, 2);
                modeState.horzPage = 2;
                finishWithMode(1);
                refreshModeViews((ViewGroup) pageViews[0]);
            }
            break;
            case R.id.set_horz_flip_page:
                SettingsPrefs.getInstance().setDefReadMode(this, "3");
                SettingsPrefs.getInstance().setHorzReadMode(this, 3);
                modeState.horzPage = 3;
                finishWithMode(7);
                refreshModeViews((ViewGroup) pageViews[0]);
                break;
            case R.id.set_horz_flip_page_rtl:
                SettingsPrefs.getInstance().setDefReadMode(this, "3");
                SettingsPrefs.getInstance().setHorzReadMode(this, 4);
                modeState.horzPage = 4;
                finishWithMode(8);
                refreshModeViews((ViewGroup) pageViews[0]);
                break;
            // Vertical options store default "2" and their index, then report a mode: index 1
            // reports 3, 2 reports 6, 3 reports 5. toVertPageIndex maps each of these modes back
            // to the same index.
            case R.id.set_vert_mode_slide_page: {
                SettingsPrefs.getInstance().setDefReadMode(this, "2");
                SettingsPrefs.getInstance().setVertReadMode(this, 1);
                modeState.vertPage = 1;
                finishWithMode(3);
                refreshModeViews((ViewGroup) pageViews[0]);
            }
            break;
            case R.id.set_vert_mode_slide_page_clip_bord: {
                SettingsPrefs.getInstance().setDefReadMode(this, "2");
                SettingsPrefs.getInstance().setVertReadMode(this, 2);
                modeState.vertPage = 2;
                finishWithMode(6);
                refreshModeViews((ViewGroup) pageViews[0]);
            }
            break;
            case R.id.set_vert_mode_flow_page: {
                SettingsPrefs.getInstance().setDefReadMode(this, "2");
                SettingsPrefs.getInstance().setVertReadMode(this, 3);
                modeState.vertPage = 3;
                finishWithMode(5);
                refreshModeViews((ViewGroup) pageViews[0]);
            }
            break;
            case R.id.set_adv_volume_button_jump_page: {
                // The box and the preference are flipped separately; they agree only because the
                // box was initialized from the same preference in createAdvanceView.
                volumeJumpCheck.setChecked(volumeJumpCheck.isChecked() ? false : true);
                SettingsPrefs.getInstance().toggleVolumeKey(this);
            }
            break;
            case R.id.set_adv_reverse_landscape: {
                reverseLandscapeCheck.setChecked(reverseLandscapeCheck.isChecked() ? false : true);
                SettingsPrefs.getInstance().toggleReverseLandscape(this);
            }
            break;
            case R.id.set_adv_show_page_info: {
                showPageInfoCheck.setChecked(showPageInfoCheck.isChecked() ? false : true);
                SettingsPrefs.getInstance().toggleClipInfo(this);
            }
            break;
            case R.id.set_adv_double_click_enlarge: {
                doubleClickEnlargeCheck.setChecked(doubleClickEnlargeCheck.isChecked() ? false : true);
                SettingsPrefs.getInstance().toggleDtToEnlarge(this);
            }
            break;
            case R.id.set_adv_use_immersive_mode: {
                immersiveModeCheck.setChecked(immersiveModeCheck.isChecked() ? false : true);
                SettingsPrefs.getInstance().toggleImmersiveMode(this);
            }
            break;
            case R.id.set_adv_port_reading_rtl: {
                portRtlCheck.setChecked(portRtlCheck.isChecked() ? false : true);
                SettingsPrefs.getInstance().toggleVertReadingRtl(this);
                // Calls finishWithMode(-1) so the caller gets result code 100 even when no mode
                // was chosen, without replacing a mode already reported.
                finishWithMode(-1);
            }
            break;
            case R.id.set_adv_optimize_display: {
                optimizeDisplayCheck.setChecked(optimizeDisplayCheck.isChecked() ? false : true);
                // This case flows on to default, which only breaks.
                SettingsPrefs.getInstance().toggleOptimizeDisplay(this);
            }
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // setContentView must come before initViews, whose findViewById calls look in this layout.
        super.onCreate(savedInstanceState);

        setSwipeEnabled(true);

        setTranslucentStatusBar(false);

        setContentView(R.layout.act_setting_read);

        initViews();
        bindListeners();

        // Swipe is enabled first, then the official build turns off swipe-back.
        if (VersionType.isOfficialVersion()) {
            setSwipeBackEnabled(false);
        }
    }

    @Override
    public void onPageScrollStateChanged(int arg0) {
    }

    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {
    }

    @Override
    public void onPageSelected(int position) {
        // Checking a tab fires onCheckedChanged, which sets the pager to the page that is already
        // current.
        switch (position) {
            case 0:
                topTabGroup.check(R.id.rb_setting_readmode);
                break;
            case 1:
                topTabGroup.check(R.id.rb_setting_advance);
                break;
        }
    }
}

/*
 * Builds a chapter panel for the first section of the data: a header with title and summary or a
 * checking state, up to three rows of four chapter buttons, and a "more" entry when anything is
 * left out. setDataSource rebuilds every child view. setBaseColor and setLastChapter only restyle
 * the existing buttons through refresh. Button styling depends on selectedChapter, baseColor and a
 * status from the PageChangeCallback, and taps are sent to that callback or the more listener.
 */
package cn.elvetro.manga.md.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.elvetro.manga.logic.ChapterInfo;
import cn.elvetro.manga.logic.SectionInfo;
import cn.elvetro.manga.ui.ViewChapterRow;
import cn.elvetro.manga.util.DisplayUtil;
import cn.elvetro.wbk.ui.R;

import java.util.ArrayList;
import java.util.List;

public class NewDetailChapterView extends LinearLayout {
    private ArrayList<SectionInfo> chapterGroups = new ArrayList<>();

    private PageChangeCallback gridListener;

    private int baseColor;
    private int padding = 0;

    /**
     * The chapter mangaId shown as selected. -1 matches none until setLastChapter is called.
     */
    private int selectedChapter = -1;

    private List<ViewChapterRow> rows = new ArrayList<>();

    private MoreChapterListener moreChapterListener;

    public NewDetailChapterView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.setOrientation(VERTICAL);
        padding = DisplayUtil.dipToPx(4.0F, context);
    }

    /**
     * 设置章节按钮背景样式
     * @param mangaId   按钮对应项的id
     * @param bt    设置的按钮
     * @param isCloud   该项的标记状态（未使用）
     */
    private void styleChapterButton(int mangaId, Button bt, boolean isCloud) {
        // Each call first resets to the normal style because refresh restyles reused buttons.
        // Without the reset, a button that was selected before would keep that look.
        bt.setEnabled(true);
        bt.setBackgroundResource(R.drawable.bg_round_normal_32);
        bt.setTextColor(getResources().getColor(R.color.item_normal));

        int chapterStatus = 0;
        if (gridListener != null) {
            chapterStatus = gridListener.resolveIndex(mangaId);
        }

        // Selection takes priority over the status-based style. With no callback the status is 0
        // and only the normal style applies.
        if (selectedChapter == mangaId) {
            Drawable bg = getSelectedChapterBg();
            bt.setBackgroundDrawable(bg);
            bt.setTextColor(getResources().getColor(R.color.text_embed));
        } else if (chapterStatus == 3) {
            // 状态 3 使用已完成样式
            bt.setBackgroundResource(R.drawable.bg_round_completed_32);
            bt.setTextColor(getResources().getColor(R.color.item_completed));
        }

        bt.setPadding(padding, 0, padding, 0);
    }

    private void rebuild() {
        removeAllViews();

        addGroupHeader();

        addChapterRows();

        if (hasMoreChapters()) {
            addMoreButton();
        }
    }

    /**
     * 构建章节分组视图
     */
    private void addGroupHeader() {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.item_detail_grid_group, this, false);
        LayoutParams params = (LayoutParams) view.getLayoutParams();
        params.topMargin = DisplayUtil.dipToPx(10.0F, getContext());
        view.setLayoutParams(params);
        addView(view);

        // findViewById searches this layout's whole tree. removeAllViews ran just before, so only
        // the new header can match these ids.
        TextView title = (TextView) findViewById(R.id.dtGroupTitle);
        TextView text = (TextView) findViewById(R.id.dtGroupText);
        ProgressBar progress = (ProgressBar) findViewById(R.id.dtProg);

        // setDataSource needs at least one section, because the first is read with get(0).
        title.setText(chapterGroups.get(0).title);
        if (chapterGroups.get(0).checked) {
            text.setText(getContext().getString(R.string.chapterCheckingNew));
            progress.setVisibility(VISIBLE);
        } else {
            text.setText(chapterGroups.get(0).summary);
            progress.setVisibility(GONE);
        }
    }

    private void addChapterRows() {
        rows.clear();
        ArrayList<ChapterInfo> chapters = chapterGroups.get(0).items;
        int chapterSize = chapters.size();
        // Rows round up and are capped at three. Example: 10 chapters give 2 + 1 = 3 rows, with
        // slots 10 and 11 left invisible. 14 chapters give 4 rows, capped to 3, so 12 are shown.
        int line = chapterSize/4 + (chapterSize % 4 == 0 ? 0 : 1);
        line = line > 3 ? 3 : line;
        for (int i = 0; i < line; i++) {
            ViewChapterRow row = (ViewChapterRow) (LayoutInflater.from(getContext()).inflate(R.layout.item_new_detail_grid, this, false));
            row.bindItems();

            for(int j = 0; j < 4; j ++) {
                int index = i * 4  + j;
                ChapterInfo info = null;
                if (index >= 0 && index < chapters.size()) {
                    info = chapters.get(index);
                }

                if(info != null) {
                    row.chapterButtons[j].setVisibility(VISIBLE);
                    row.chapterButtons[j].setText(info.pageUrl);
                    row.chapterButtons[j].setTag(info);

                    row.flagImages[j].setVisibility(info.hasUnread() ? VISIBLE: INVISIBLE);
                    styleChapterButton(info.mangaId, row.chapterButtons[j], info.hasUnread());

                    final int mangaId = info.mangaId;

                    row.chapterButtons[j].setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (gridListener != null) {
                                gridListener.onPageSelected(mangaId);
                            }
                        }
                    });
                }else {
                    row.chapterButtons[j].setVisibility(INVISIBLE);
                    row.flagImages[j].setVisibility(INVISIBLE);
                }
            }
            rows.add(row);
            addView(row);
        }
    }

    private boolean hasMoreChapters() {
        // True exactly when chapters were dropped by the three-row cap or further sections exist.
        return chapterGroups.get(0).items.size() > 12 || chapterGroups.size() > 1;
    }

    private void addMoreButton() {
        // Inflating with this layout as root attaches the view, which is why it is looked up by id
        // afterwards.
        LayoutInflater.from(getContext()).inflate(R.layout.view_new_detail_more_chapter, this);
        View more = findViewById(R.id.more_chapter_layout);
        more.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (moreChapterListener != null) {
                    moreChapterListener.onMoreChapterClick();
                }
            }
        });
    }

    /**
     * 更新章节按钮样式
     */
    private void updateButtonStates() {
        // Only existing rows are restyled; nothing is rebuilt. Filler slots are INVISIBLE and
        // have no tag, so they are skipped.
        if(rows.size() > 0) {
            for (ViewChapterRow row : rows) {
                for (int i = 0; i < 4; i++) {
                    // Tagged chapters are always set VISIBLE, so this check is what keeps getTag
                    // from returning null.
                    if(row.chapterButtons[i].getVisibility() != VISIBLE) {
                        continue;
                    }
                    ChapterInfo info = (ChapterInfo) row.chapterButtons[i].getTag();
                    styleChapterButton(info.mangaId, row.chapterButtons[i], info.hasUnread());
                }
            }
        }
    }

    /**
     * 获取被选中的按钮样式
     * @return  按钮样式
     */
    private Drawable getSelectedChapterBg() {
        Drawable res;
        // baseColor 0 always maps to the stock selected drawable, so 0 itself cannot be used as a
        // custom color.
        if (baseColor == 0) {
            res = getResources().getDrawable(R.drawable.bg_round_selected_32);
        }
        else {
            int radius = getResources().getDimensionPixelSize(R.dimen.new_detail_chapter_bt_corners);

            int color = baseColor;
            GradientDrawable drawable = new GradientDrawable();
            drawable.setCornerRadius(radius);
            drawable.setColor(color);

            // The pressed state keeps the hue at alpha 192 of 255.
            int pressedColor = Color.argb(192, Color.red(color), Color.green(color), Color.blue(color));
            GradientDrawable pressedDrawable = new GradientDrawable();
            pressedDrawable.setCornerRadius(radius);
            pressedDrawable.setColor(pressedColor);

            StateListDrawable stateDrawable = new StateListDrawable();
            // StateListDrawable uses the first state set that matches, so the pressed entry must
            // come before the empty set, which matches any state.
            stateDrawable.addState(new int[] {android.R.attr.state_pressed}, pressedDrawable);
            stateDrawable.addState(new int[] {}, drawable);

            res = stateDrawable;
        }

        return res;
    }

    public void refresh() {
        updateButtonStates();
    }

    public void setBaseColor(int color) {
        this.baseColor = color;
        refresh();
    }

    public void setDataSource(ArrayList<SectionInfo> data) {
        this.chapterGroups = data;
        rebuild();
    }

    public void setIViewDetailGrid(PageChangeCallback listener) {
        this.gridListener = listener;
    }

    /**
     * Only restyles. If maxId is not among the first twelve chapters shown, no button looks
     * selected.
     */
    public void setLastChapter(int maxId) {
        this.selectedChapter = maxId;
        refresh();
    }

    public void setMoreChapterListener(MoreChapterListener moreChapterListener) {
        this.moreChapterListener = moreChapterListener;
    }

    public interface MoreChapterListener {
        void onMoreChapterClick();
    }
}

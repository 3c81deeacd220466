/*
 * Lays out a fixed grid as nested LinearLayouts: rows of fixed-width cells stacked vertically,
 * with no view recycling. The constructor reads the default column count and derives the cell
 * width from the screen width minus 24 dp of padding on each side. rebuildRows clears everything,
 * then asks the subclass for getLength items through createItemView, capped at maxLine rows.
 * setNumColumns rebuilds immediately, while setMaxLine takes effect on the next rebuildRows.
 */
package cn.elvetro.manga.ui.hd;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import cn.elvetro.manga.ui.R;
import cn.elvetro.manga.util.DisplayUtil;

/**
 * 合并列表布局，用于实现类似 GridView 的多列表项布局效果。<br>
 * 支持子项宽度自适应，例如横向排列三个宽度相等的列表项。<br>
 * <br>
 * 使用方式：<br>
 * setMaxLine(int lines); //设置最大行数，默认 Int.MAX<br>
 * setNumColumns(int cols) //设置横向列数量，默认从资源文件读取<br>
 * rebuildRows(); //根据行、列参数重新构建行列内容<br>
 * <br>
 * 重载方法 createItemView(int position)，创建每个位置的子项内容
 *
 */
public abstract class HDViewBaseGridLayout extends LinearLayout {
    /**
     * Cell width in px. Example: a 1000 px screen, 40 px padding and 3 columns give (1000 - 80) /
     * 3 = 306; the integer division leaves the remaining 2 px unused.
     */
    private int itemWidth;
    private int numColumns;
    /**
     * The default of Integer.MAX_VALUE means no row limit.
     */
    private int maxLine = Integer.MAX_VALUE;
    private int padding;

    /**
     * 创建子项的布局内容。
     *
     * @param position 列表项索引下标
     *
     * @return 子项内容
     */
    protected abstract View createItemView(int position);

    /**
     * 获得子项的个数
     *
     * @return 子项个数
     */
    protected abstract int getLength();

    public HDViewBaseGridLayout(Context context) {
        super(context);
        this.init(context);
    }

    public HDViewBaseGridLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.init(context);
    }

    private void init(Context context) {
        // 纵向布局
        this.setOrientation(VERTICAL);
        this.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // 加载配置的列数量、元素宽度
        numColumns = getContext().getResources().getInteger(R.integer.hd_default_grid_num_columns);

        // 设置列表视图 padding 为 24 dp
        padding = DisplayUtil.dipToPx(24.0F, context);
        this.setPadding(padding, 0, padding, 0);

        itemWidth = (DisplayUtil.getScreenWidth(getContext()) - (padding*2)) / numColumns;
    }

    /**
     * 获取行布局
     *
     * @return 行布局
     */
    private LinearLayout getRowLayout() {
        // 行内容
        LinearLayout view = new LinearLayout(getContext());
        view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        view.setOrientation(LinearLayout.HORIZONTAL);
        return view;
    }

    /**
     * 重新构建行列
     */
    public void rebuildRows() {
        // 清空布局
        this.removeAllViews();

        // 重建
        LinearLayout row;
        int length = this.getLength();

        // 如果长度超过最大行数可容纳的数量，则调整为最大显示数量
        long maxCount = (long) this.maxLine * this.numColumns;
        if (maxCount < length) {
            length = (int) maxCount;
        }

        for (int index = 0; index < length; index++) {
            // 获取行布局
            row = (LinearLayout) getChildAt(index / this.numColumns);
            if (row == null) {
                row = getRowLayout();
                this.addView(row);
            }

            // 列布局
            View cell = createItemView(index);
            // Each cell gets the fixed computed width, so rows do not stretch cells into leftover
            // space.
            cell.setLayoutParams(new LinearLayout.LayoutParams(this.itemWidth, LinearLayout.LayoutParams.WRAP_CONTENT));
            row.addView(cell);
        }
    }

    /**
     * 获得最大行数
     *
     * @return 最大行数
     */
    public int getMaxLine() {
        return maxLine;
    }

    /**
     * 设置最大行数
     *
     * @param maxLine 最大行数
     */
    public void setMaxLine(int maxLine) {
        this.maxLine = maxLine;
    }

    /**
     * 获得每行显示的列数。
     *
     * @return 每行显示的列数
     */
    public int getNumColumns() {
        return this.numColumns;
    }

    /**
     * 设置每行显示的列数，和每个子项的宽度。
     *
     * @param numColumns 每行显示的列数
     */
    public void setNumColumns(int numColumns) {
        this.numColumns = numColumns;
        this.itemWidth = (DisplayUtil.getScreenWidth(getContext()) - (padding*2)) / numColumns;

        // 重建
        rebuildRows();
    }
}

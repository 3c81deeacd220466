/*
 * Shows an adapter's views as tags that flow left to right and wrap into rows, followed by one
 * trailing view from the adapter's getMoreView, and limits the height to the adapter's getMaxLines
 * rows. setAdapter creates the selection map and calls rebuildViews. A registered
 * DataChangeObserver calls rebuildViews again whenever the data changes. onMeasure works out the
 * size and caps the height, calling the exceed listener when it does. onLayout places each tag,
 * and on the last allowed row it puts the trailing view where the next tag would overflow.
 * Selection lives in selectedItems, keyed by adapter position, and selectCount counts its true
 * entries.
 */
package cn.elvetro.manga.md.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import cn.elvetro.manga.ui.R;

/**
 * Children are always the adapter's tags in position order, with the trailing view added last. The
 * click handler indexes children by position and onLayout takes the last child as the trailing
 * view, so both rely on this order.
 */
public class MaxLineFlowTagLayout extends ViewGroup {
    private int selectCount = 0;   // 已选Item的数量
    private int maxSelectCount;    // 最大可选Item的数量，-1 表示不限

    private int horizontalSpacing; // Item间的水平与垂直间距，单位是像素
    private int verticalSpacing;

    private ExceedMaxLineListener exceedMaxLineListener;
    private TagAdapter adapter;
    private DataChangeObserver dataObserver;

    /**
     * 列表布局视图是否准备就绪
     */
    private boolean layoutReady = false;

    /**
     * 是否允许被点击
     */
    private boolean clickable;

    /**
     * 被选中的Item集合
     */
    private SparseBooleanArray selectedItems;
    /**
     * 选中模式：0 单选，1 多选
     */
    private int selectMode;

    /**
     * onTagSelected fires only from taps. setSelectItem and setUnSelectItem change selection
     * silently, apart from onMaxSelectReached.
     */
    TagSelectListener tagSelectListener;
    /**
     * 最后一个视图的点击事件监听器
     */
    private OnClickListener lastViewClickListener;

    /**
     * readAttributes is not called here, so the fields keep Java defaults: selectMode 0 (single),
     * no spacing, not clickable and maxSelectCount 0.
     */
    public MaxLineFlowTagLayout(Context context) {
        super(context);
    }

    public MaxLineFlowTagLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs);
    }

    public MaxLineFlowTagLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readAttributes(context, attrs);
    }

    /**
     * 构建视图
     */
    private void rebuildViews() {
        // Needs adapter and selectedItems already set, as setAdapter ensures. onLayout skips while
        // layoutReady is false, so it never runs on a half-built child list that lacks the
        // trailing view.
        layoutReady = false;
        removeAllViews();
        // selectCount is recounted from selectedItems on each rebuild, which keeps it consistent
        // after setSelectItem or setUnSelectItem edit the map directly.
        selectCount = 0;
        for (int i = 0; i < adapter.getCount(); i++) {
            final int position = i;
            // Views are requested with a null convertView, so every rebuild creates fresh tag
            // views and attaches new click handlers.
            final View tagView = adapter.getView(i, null, this);
            tagView.setSelected(selectedItems.get(position, false));
            addView(tagView, generateDefaultLayoutParams());

            if(selectedItems.get(position)) {
                selectCount ++;
            }
            if(clickable) {
                // 如果允许被点击则为Item项添加点击事件处理器
                tagView.setOnClickListener(
                        new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // In single mode selectCount can only be 0 or 1.
                                if(selectMode == 0) {
                                    // 单选模式下，如果被选中则取消选中
                                    if(selectedItems.get(position)) {
                                        selectedItems.put(position, false);
                                        tagView.setSelected(false);
                                        selectCount = 0;

                                        if(tagSelectListener != null) {
                                            tagSelectListener.onTagSelected(position, false);
                                        }
                                    }
                                    // 如果未被选中则取消选中其它的项的选中状态，并选中当前项
                                    else {
                                        // 遍历取消所有项的选中状态
                                        for(int i = 0; i < adapter.getCount(); i++) {
                                            // Child i is the tag for position i because tags are
                                            // added first and in order. The trailing view at the
                                            // end is never reached by this loop.
                                            selectedItems.put(i, false);
                                            getChildAt(i).setSelected(false);
                                        }
                                        // 选中当前项
                                        selectedItems.put(position, true);
                                        tagView.setSelected(true);
                                        selectCount = 1;

                                        if(tagSelectListener != null) {
                                            tagSelectListener.onTagSelected(position, true);
                                        }
                                    }
                                }
                                else if(selectMode == 1) {
                                    // 多选模式下，如果被选中则取消选中
                                    if(selectedItems.get(position)) {
                                        selectedItems.put(position, false);
                                        tagView.setSelected(false);

                                        selectCount --;

                                        if(tagSelectListener != null) {
                                            tagSelectListener.onTagSelected(position, false);
                                        }
                                    }
                                    // 如果未被选中，则判断是否达到了已选中项数目的上限，未达到则选中当前项
                                    else {
                                        // 判断是否已经达到了已选中项数目的上限，如果是则直接发送此事件，并不选中当前项
                                        if(maxSelectCount != -1
                                                && selectCount >= maxSelectCount) {
                                            // With maxSelectCount 3 and three tags selected, a
                                            // fourth tap only reports onMaxSelectReached and
                                            // leaves the tag unselected.
                                            if(tagSelectListener != null
                                                    && maxSelectCount != -1) {
                                                tagSelectListener.onMaxSelectReached();
                                            }
                                        }
                                        // 未达到已选中项的上限，则选中当前项
                                        else {
                                            selectedItems.put(position, true);
                                            tagView.setSelected(true);

                                            // 已选中数量加一
                                            selectCount ++;

                                            if(tagSelectListener != null) {
                                                tagSelectListener.onTagSelected(position, true);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                );
            }

        }

        // The trailing-view listener is applied only here. A listener set later with
        // setOnLastViewCLickListener takes effect on the next rebuild.
        View moreView = adapter.getMoreView();
        addView(moreView, generateDefaultLayoutParams());

        moreView.setOnClickListener(lastViewClickListener);

        layoutReady = true;
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        // Defaults when an attribute is absent: multi-select mode, zero spacing, not clickable and
        // no selection limit (-1).
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.FlowTagLayout);
        // 依次为：选中模式、水平间距、垂直间距、是否可点击、最大可选数量
        selectMode = ta.getInt(4, 1);
        horizontalSpacing = ta.getDimensionPixelSize(2, 0);
        verticalSpacing = ta.getDimensionPixelSize(1, 0);
        clickable = ta.getBoolean(0, false);
        maxSelectCount = ta.getInt(3, -1);
        ta.recycle();
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        // MarginLayoutParams also back the two overloads below, so children added from XML or with
        // other params all get the same type.
        return new MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new MarginLayoutParams(getContext(), attrs);
    }

    @Override
    protected LayoutParams generateLayoutParams(LayoutParams p) {
        return new MarginLayoutParams(p);
    }

    /**
     * 获取标签布局的适配器
     *
     * @return 返回标签布局的适配器
     */
    public TagAdapter getAdapter() {
        return adapter;
    }

    /**
     * 获取已经选择的标签数目
     *
     * @return 返回已经选择的标签的数目
     */
    public int getSelectCount() {
        return selectCount;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (layoutReady) {
            // The trailing view's measured size is read first so that room for it can be reserved
            // on the last allowed row.
            View lastView = getChildAt(getChildCount() - 1);
            int lastViewWidth = lastView.getMeasuredWidth();
            int lastViewHeight = lastView.getMeasuredHeight();

            int widthRes = getWidth();
            int offsetX = 0;
            int offsetY = 0;
            int toLeft, toTop, toRight, toBottom;
            int lineCount = 1;
            int rowHeight = 0;
            for (int i = 0, size = getChildCount(); i < size; i++) {
                View view = getChildAt(i);
                if (view.getVisibility() == View.GONE) {
                    continue;
                }
                int viewW = view.getMeasuredWidth();
                int viewH = view.getMeasuredHeight();
                // Rows never wrap once the last allowed row is reached. Each child either fits
                // beside the space kept for the trailing view, or the trailing view is placed at
                // the current spot and layout stops.
                if (lineCount >= adapter.getMaxLines()) {
                    // 最后一行放不下时，把最后一个视图放在当前位置并结束布局
                    if ((offsetX + horizontalSpacing + viewW) > (widthRes - getPaddingLeft() - getPaddingRight() - lastViewWidth - horizontalSpacing)) {
                        // The trailing view takes the position the overflowing child would have
                        // had, with the usual spacing when it is not at the row start or the top.
                        toLeft = offsetX != 0 ? offsetX + horizontalSpacing : offsetX;
                        toTop = offsetY != 0 ? offsetY + verticalSpacing : offsetY;
                        toRight = toLeft + lastViewWidth;
                        toBottom = toTop + lastViewHeight;
                        lastView.layout(toLeft + getPaddingLeft(), toTop + getPaddingTop(), toRight + getPaddingLeft(), toBottom + getPaddingTop());
                        return;
                    }
                }else {
                    // Example: width 300 with no padding, offsetX 250, spacing 8 and a child 50
                    // wide gives 250 + 8 + 50 = 308 > 300, so the child starts a new row.
                    if ((offsetX + horizontalSpacing + viewW) > (widthRes - getPaddingLeft() - getPaddingRight())) {
                        offsetX = 0;
                        // A row advances by the height of the tallest child in the previous row. With
                        // heights of 40 and spacing 8, row 2 starts at 48 and row 3 at 96.
                        offsetY += offsetY == 0 ? rowHeight : (verticalSpacing + rowHeight);
                        rowHeight = 0;
                        lineCount ++;
                    }
                }
                // The first child in a row (offsetX 0) gets no leading spacing, and the first row
                // gets no top spacing.
                toLeft = (offsetX == 0 ? offsetX : (horizontalSpacing + offsetX));
                toTop = offsetY == 0 ? offsetY : (verticalSpacing + offsetY);
                toRight = toLeft + viewW;
                toBottom = toTop + viewH;
                view.layout(toLeft + getPaddingLeft(), toTop + getPaddingTop(), toRight + getPaddingLeft(), toBottom + getPaddingTop());
                offsetX += (offsetX == 0 ? viewW : (horizontalSpacing + viewW));
                rowHeight = Math.max(rowHeight, viewH);
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int mWidth = 0;
        int mHeight = 0;
        int lineOffsetX = 0, lineOffsetY = 0;
        int tempMaxWidth = 0;
        int sumHeight = 0;

        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        int childLineHeight = 0;
        for (int i = 0, size = getChildCount(); i < size; i++) {
            View child = getChildAt(i);
            if(child.getVisibility() == View.GONE){
                if(i == size -1){
                    tempMaxWidth = Math.max(lineOffsetX, tempMaxWidth);
                    sumHeight += childLineHeight;
                }
                continue;
            }
            // Children are measured against this layout's own specs. The width they report drives
            // the wrap test below.
            measureChild(child, widthMeasureSpec, heightMeasureSpec);
            int childWidth = child.getMeasuredWidth();
            int childHeight = child.getMeasuredHeight();

            // 换行
            if (lineOffsetX + horizontalSpacing + childWidth > widthSize - getPaddingLeft() - getPaddingRight()) {
                // On a wrap the finished row's width is folded into tempMaxWidth. The new row's
                // height starts from the wrapping child.
                tempMaxWidth = Math.max(tempMaxWidth, Math.max(lineOffsetX, childWidth));

                sumHeight += verticalSpacing + childLineHeight;
                childLineHeight = childHeight;
            }

            // 不换行
            else {
                //将第二个child开始之后，每一个child之前所需水平间距计入长度
                childWidth += lineOffsetX != 0 ? horizontalSpacing : 0;

                childWidth = lineOffsetX + childWidth;
                childLineHeight = Math.max(childLineHeight, childHeight);

            }

            // lineOffsetY is taken only from the first child (its height plus vertical spacing)
            // and serves as the row pitch for the height cap below.
            if (i == 0) {
                lineOffsetY += childHeight + verticalSpacing;
            }
            if (i == size - 1) {
                tempMaxWidth = Math.max(childWidth, tempMaxWidth);
                sumHeight += childLineHeight;
                lineOffsetX = childWidth;
            }
            else {
                // 记录当前行偏移的宽度
                lineOffsetX = childWidth;
            }
        }

        // 求比较大的最终的宽度
        if (widthMode == MeasureSpec.EXACTLY) {
            mWidth = widthSize;
        }
        else {
            mWidth = getPaddingLeft() + tempMaxWidth + getPaddingRight();
        }

        // 求最终的高度
        if (heightMode == MeasureSpec.EXACTLY) {
            mHeight = heightSize;
        }
        else {
            mHeight = getPaddingTop() + sumHeight + getPaddingBottom();
        }

        int maxLines;
        if(adapter == null){
            // Before any adapter is set the cap assumes two rows.
            maxLines = 2;
        } else {
            maxLines = adapter.getMaxLines();
        }

        int maxs = maxLines - 1;
        // Example: first child 40 high, spacing 8, maxLines 3 and last row height 40 give
        // needHeight = 48 × 2 + 40 = 136.
        int needHeight = lineOffsetY * maxs + childLineHeight;

        // The cap also applies when the height spec is EXACTLY. The listener fires on every
        // measure pass that clamps, not just once.
        if(mHeight > needHeight){
            mHeight = needHeight;
            if(exceedMaxLineListener != null) {
                exceedMaxLineListener.onExceedMaxLine();
            }
        }
        setMeasuredDimension(mWidth, mHeight);
    }

    /**
     * 设置标签布局的适配器
     *
     * @param adapter 使用的适配器
     */
    public void setAdapter(TagAdapter adapter) {
        // The old adapter's observer is removed so its later changes no longer rebuild this
        // layout.
        if (this.adapter != null && dataObserver != null) {
            this.adapter.unregisterDataSetObserver(dataObserver);
        }

        removeAllViews();
        this.adapter = adapter;

        if (this.adapter != null) {
            dataObserver = new DataChangeObserver();
            this.adapter.registerDataSetObserver(dataObserver);
            // A new adapter always starts with nothing selected, one false entry per position.
            selectedItems = new SparseBooleanArray(this.adapter.getCount());
            for(int i = 0; i < this.adapter.getCount(); i ++) {
                selectedItems.put(i, false);
            }
            rebuildViews();
        }

    }


    // 设定Item的选中状态监听器
    public void setOnTagSelectListener(TagSelectListener tagSelectListener) {
        this.tagSelectListener = tagSelectListener;
    }

    // 最大被选Item的数目，此属性仅在多选模式下有效
    public void setSelectCountMax(int maxSelectCount) {
        // Requires an adapter. The rebuild re-attaches click handlers, which read maxSelectCount
        // when a tag is tapped.
        this.maxSelectCount = maxSelectCount;
        rebuildViews();
    }

    // 以编号选择一个Item
    public void setSelectItem(int... pos) {
        // Single mode uses only pos[0] and selects exactly that position. An index past the end
        // returns early and leaves the selection unchanged.
        if(selectMode == 0)
        {
            if(pos[0] >= adapter.getCount()) {
                return;
            }

            // 遍历将全部Item进行反选操作
            for(int i = 0; i < adapter.getCount(); i ++) {
                // 判断是否为需要被选中的Item
                if(i == pos[0]) {
                    selectedItems.put(i, true);
                }
                else{
                    selectedItems.put(i, false);
                }
            }
        }
        else if(selectMode == 1){
            // All or nothing: with max 5 and three already selected, passing three positions gives
            // 3 + 3 = 6 > 5, so none are selected. The count includes positions that are already
            // selected.
            if(maxSelectCount == -1 || pos.length + selectCount <= maxSelectCount) {
                for(int i = 0; i < pos.length; i ++) {
                    if (pos[i] >= adapter.getCount()) {
                        continue;
                    }
                    // 判断当前Item是否已经被选中
                    if(i < selectedItems.size() && selectedItems.get(pos[i])) {
                        continue;
                    }
                    selectedItems.put(pos[i], true);
                }
            }
            else {
                if(tagSelectListener != null && maxSelectCount != -1) {
                    tagSelectListener.onMaxSelectReached();
                }
            }
        }
        // Rebuilding applies the new selection to fresh views and recounts selectCount.
        rebuildViews();
    }

    // 以编号来取消选择一个Item
    public void setUnSelectItem(int pos) {
        // Out-of-range positions are ignored without a rebuild.
        if(pos < 0 || pos >= adapter.getCount()) {
            return;
        }
        selectedItems.put(pos, false);
        rebuildViews();
    }

    /**
     * 标签布局的适配器
     */
    public abstract static class TagAdapter extends BaseAdapter {
        // 获取追加在所有标签之后的视图
        public abstract View getMoreView();

        // 最多显示的行数
        public abstract int getMaxLines();
    }

    // 数据更新观察者(适配器观察者)
    private class DataChangeObserver extends DataSetObserver {
        @Override
        public void onChanged() {
            super.onChanged();
            // Selection is keyed by position, so after a data change the same positions stay
            // selected. Positions that are new read as unselected.
            rebuildViews();
        }

        @Override
        public void onInvalidated() {
            super.onInvalidated();
        }
    }

    // 各个Item的选中状态改变的监听器
    public interface TagSelectListener {
        void onTagSelected(int position, boolean selected);

        void onMaxSelectReached();
    }

    public interface ExceedMaxLineListener {
        void onExceedMaxLine();
    }

    public void setExceedMaxLineListener(ExceedMaxLineListener exceedMaxLineListener) {
        this.exceedMaxLineListener = exceedMaxLineListener;
    }

    public void setOnLastViewCLickListener(OnClickListener lastViewClickListener){
        this.lastViewClickListener = lastViewClickListener;
    }
}

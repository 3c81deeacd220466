/*
 * Arranges children in wrapped rows and stretches each row so its items span the full width inside
 * the padding, except a last row with a large leftover gap. onMeasure measures every child
 * unconstrained and sums row widths and heights to size the view. onLayout repeats the wrapping
 * pass on the measured sizes, then places each row and spreads the leftover width over the gaps
 * between items. Both passes wrap by the same rule: a child starts a new row when it, plus
 * horizontalSpacing on a non-empty row, would not fit in the remaining width.
 */
package cn.elvetro.manga.md.widget;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import cn.elvetro.manga.util.DisplayUtil;
import cn.elvetro.manga.ui.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 流式布局 每行左右拉伸对齐，最后一行剩余空间较大时不拉伸
 */
public class SpreadFlowLayout extends ViewGroup {
	/**
	 * Gap in pixels added between rows; it stays zero when the attribute is not set.
	 */
	private int verticalSpacing;
	/**
	 * Gap in pixels between neighbouring items in a row; on a stretched row it is added on top of
	 * each item's share of the leftover.
	 */
	private int horizontalSpacing;

	/**
	 * Reads no attributes, so both spacings and lastRowThreshold stay zero; a last row with any
	 * width left over is then packed rather than stretched.
	 */
	public SpreadFlowLayout(Context context) {
		super(context);
	}

	public SpreadFlowLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public SpreadFlowLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		readAttributes(context, attrs, defStyle, 0);
	}

	@TargetApi(24)
	public SpreadFlowLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		readAttributes(context, attrs, defStyleAttr, defStyleRes);
	}

	/**
	 * Shared by the constructors that read attributes: it resolves both spacings from the
	 * SpreadFlowLayout styleable and converts the last-row threshold of 100 dp to pixels for this
	 * context's density.
	 */
	private void readAttributes(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		TypedArray sa = context.obtainStyledAttributes(attrs, R.styleable.SpreadFlowLayout, defStyleAttr, defStyleRes);
		verticalSpacing = sa.getDimensionPixelOffset(1, 0);
		horizontalSpacing = sa.getDimensionPixelOffset(0, 0);
		// The TypedArray is recycled right after reading, because it must not be used once it has
		// been returned.
		sa.recycle();

		lastRowThreshold = DisplayUtil.dipToPx(100.0F, context);
	}

	/**
	 * Returns MarginLayoutParams so that onMeasure and onLayout can cast every child's params and
	 * read its margins.
	 */
	@Override
	public LayoutParams generateLayoutParams(AttributeSet attrs) {
		return new MarginLayoutParams(getContext(), attrs);
	}

	/**
	 * Leftover width in pixels above which the last row is packed with double spacing instead of
	 * being stretched.
	 */
	private int lastRowThreshold;

	@SuppressLint("DrawAllocation")
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Rows are rebuilt on every layout from measured sizes: the views of each row, plus each
		// row's height and used width.
		List<List<View>> allLines = new ArrayList<List<View>>();
		List<Integer> lineHeights = new ArrayList<Integer>();
		List<Integer> lineWidths = new ArrayList<Integer>();

		int allWidth = getWidth();
		int lineHeight = 0;
		int lineWidth = 0;
		List<View> lineViews = new ArrayList<View>();
		int cCount = getChildCount();

		for (int i = 0; i < cCount; i++) {
			View child = getChildAt(i);
			MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();

			int childWidth = child.getMeasuredWidth();
			int childHeight = child.getMeasuredHeight();

			childWidth += lp.leftMargin + lp.rightMargin;

			int spacedWidth = childWidth;
			// Spacing only counts between items, so the first item of a row adds none.
			if (lineViews.size() > 0) {
				spacedWidth += horizontalSpacing;
			}

			// 如果需要换行
			if (spacedWidth + lineWidth > allWidth - getPaddingLeft() - getPaddingRight() && lineViews.size() != 0) {
				// 记录行宽和行高
				lineWidths.add(lineWidth);
				lineHeights.add(lineHeight);
				// 记录当前行的Views
				allLines.add(lineViews);
				// The new row starts with this child's width alone. With 300 px of room, a 200 px
				// row and a 120 px child with 10 px spacing give 330, so the child wraps and
				// lineWidth becomes 120.
				lineWidth = childWidth;// 新行的第一个View不加间距
				lineViews = new ArrayList<View>();
				lineHeight = 0;
			} else {
				lineWidth += spacedWidth;
			}
			// Row height is the tallest child including its vertical margins; it is updated after
			// a wrap so the new row counts this child.
			lineHeight = Math.max(lineHeight, childHeight + lp.topMargin
					+ lp.bottomMargin);
			lineViews.add(child);
		}
		// 记录最后一行
		lineWidths.add(lineWidth);
		// The final row is never closed inside the loop, so it is recorded here; with no children
		// this records one empty row.
		lineHeights.add(lineHeight);
		allLines.add(lineViews);

		int left = getPaddingLeft();
		int top = getPaddingTop();

		int lineNum = allLines.size();
		for (int i = 0; i < lineNum; i++) {
			// 每一行
			lineViews = allLines.get(i);
			lineHeight = lineHeights.get(i);
			lineWidth = lineWidths.get(i);
			// Width left unused in this row, which is the amount to spread between its items.
			int spaceWidth = allWidth - getPaddingLeft() - getPaddingRight() - lineWidth;
			int addWidth;
			int viewCount = lineViews.size();
			if (viewCount > 1) {
				// The leftover is split over the gaps, not the items: 60 px over 3 items gives
				// round(60 / 2) = 30 px extra after each item. A single-item row has no gap and
				// stays left-aligned.
				addWidth = Math.round(1.0F * spaceWidth / (viewCount - 1));
			} else {
				addWidth = 0;
			}

			for (int j = 0; j < lineViews.size(); j++) {
				View child = lineViews.get(j);
				// GONE children are skipped here and do not move the x position.
				if (child.getVisibility() == View.GONE) {
					continue;
				}

				MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();

				int lc = left + lp.leftMargin;
				int tc = top + lp.topMargin;
				child.layout(lc, tc,
						Math.min(child.getMeasuredWidth() + lc, getRight() - getPaddingRight()),
						Math.min(child.getMeasuredHeight() + tc, getBottom() - getPaddingBottom()));

				// 最后一行剩余空间过大时不拉伸，只使用双倍间距
				if (i == lineNum - 1 && spaceWidth > lastRowThreshold) {
					// On a last row with more than lastRowThreshold left over, items are packed
					// from the left with twice the horizontal spacing, and addWidth is ignored.
					left += lp.leftMargin + child.getMeasuredWidth()
							+ lp.rightMargin + horizontalSpacing * 2;
				} else {
					// Other rows advance by the item's width and margins plus its share of the
					// leftover and the normal spacing.
					left += lp.leftMargin + child.getMeasuredWidth()
							+ lp.rightMargin + addWidth + horizontalSpacing;
				}
			}
			// Each row starts again at the left padding, and the next row begins below this row's
			// height plus verticalSpacing.
			left = getPaddingLeft();
			top += lineHeight + verticalSpacing;
		}
	}

	/**
	 * Children are measured UNSPECIFIED, so each reports its natural size and may be wider than
	 * the row; such a child still gets a row of its own, because a row with no items never wraps.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		int measureWidth = 0;
		int measureHeight = 0;
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);

		int childWidthMeasureSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		int childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);

		int lineHeight = 0;
		int lineCount = 0;
		int lineWidth = 0;
		int lineItems = 0;

		int cCount = getChildCount();

		for (int i = 0; i < cCount; i++) {
			View child = getChildAt(i);
			measureChild(child, childWidthMeasureSpec, childHeightMeasureSpec);

			MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();

			int childWidth = child.getMeasuredWidth();
			int childHeight = child.getMeasuredHeight();
			childWidth += lp.leftMargin + lp.rightMargin;
			childHeight += lp.topMargin + lp.bottomMargin;

			int spacedWidth = childWidth;
			if (lineItems > 0) {
				spacedWidth += horizontalSpacing;
			}
			// Once lineCount is positive, verticalSpacing is added to the child's height; this is
			// how row gaps reach measureHeight.
			if (lineCount > 0) {
				childHeight += verticalSpacing;
			}

			// 如果需要换行
			if (lineWidth + spacedWidth > widthSize - getPaddingLeft() - getPaddingRight() && lineItems != 0) {
				// 对比得到总的宽度
				measureWidth = Math.max(lineWidth, measureWidth);
				// 重新记录行
				lineCount++;
				// 记录行高
				measureHeight += lineHeight;
				// 重置行高
				lineHeight = 0;
				// lineItems restarts at zero and is incremented below, so the wrapping child
				// counts as the new row's first item.
				lineItems = 0;
				lineWidth = childWidth;
			} else {
				lineWidth += spacedWidth;
			}

			lineHeight = Math.max(lineHeight, childHeight);

			lineItems++;
		}

		// The last row is never closed in the loop, so its width and height are folded in here.
		measureWidth = Math.max(measureWidth, lineWidth);
		measureHeight += lineHeight;

		// An EXACTLY spec is used as given. Otherwise the content size plus padding is used,
		// without clamping it to the spec size.
		setMeasuredDimension(
				(widthMode == MeasureSpec.EXACTLY ? widthSize : measureWidth
						+ getPaddingLeft() + getPaddingRight()),
				(heightMode == MeasureSpec.EXACTLY) ? heightSize
						: measureHeight + getPaddingTop() + getPaddingBottom());

	}
}

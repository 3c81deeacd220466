/*
 * Keeps integer intervals as IntPoint x to y, merging overlapping ones when added.
 */
package cn.elvetro.manga.cache;

import cn.elvetro.manga.util.IntPoint;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

class RangeList {
	private List<IntPoint> ranges;

	public RangeList() {
		ranges = new LinkedList<IntPoint>();
	}

	// 增加一个区间
	public void addRange(int offset1, int offset2) {
		int offset = offset1;
		int len = offset2;

		// 与现存区间合并
		Iterator<IntPoint> i = ranges.iterator();
		while (i.hasNext()) {
			IntPoint point = i.next();
			// Comparisons are strict, so adding (10,20) beside (0,10) leaves two entries. Adding
			// (5,25) to (0,10) and (20,30) absorbs both into (0,30).
			if ((point.y > offset && point.x < len)) {
				// 合并区间
				i.remove();

				offset = Math.min(offset, point.x);
				len = Math.max(len, point.y);
			}
		}

		ranges.add(new IntPoint(offset, len));
	}

	/**
	 * Returns the stored points themselves, shifted in place, so the list keeps the shift.
	 */
	public IntPoint[] getShiftedRanges(int dy) {
		IntPoint[] rangeList = new IntPoint[ranges.size()];
		for (int i = 0; i < ranges.size(); ++i) {
			rangeList[i] = ranges.get(i);
			rangeList[i].x -= dy;
			rangeList[i].y -= dy;
		}
		return rangeList;
	}
}

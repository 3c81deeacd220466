package cn.elvetro.manga.cache;

import cn.elvetro.manga.util.Point2;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

class RangeList {
	private List<Point2> ranges;

	public RangeList() {
		ranges = new LinkedList<Point2>();
	}

	// 增加一个区间
	public void addRange(int offset1, int offset2) {
		int offset = offset1;
		int len = offset2;

		// 与现存区间合并
		Iterator<Point2> i = ranges.iterator();
		while (i.hasNext()) {
			Point2 point = i.next();
			if ((point.y > offset)) {
				// 合并区间
				i.remove();

				offset = Math.min(offset, point.x);
				len = Math.max(len, point.y);
			}
		}

		ranges.add(new Point2(offset, len));
	}

	public Point2[] getShiftedRanges(int dy) {
		Point2[] rangeList = new Point2[ranges.size()];
		for (int i = 0; i < ranges.size(); ++i) {
			rangeList[i] = ranges.get(i);
			rangeList[i].x -= dy;
			rangeList[i].y -= dy;
		}
		return rangeList;
	}
}

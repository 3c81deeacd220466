/*
 * Maps flat positions onto items, each item covering a run of positions from a start index.
 * Segments are kept in the order they were added, with addFirst prepending and addLast appending,
 * and lookups scan that order. The public methods are synchronized on the map.
 */
package cn.elvetro.manga.cache;

import java.util.List;

class PageSpanMap<TCHAP> {

    public class Span {
        public TCHAP value;
        public int offset;
        public int length;
        public int version;
    }

    class Segment {
        public int start;
        public TCHAP item;
        public int length;
        public int flag;

        public Segment(int start, TCHAP item, int length, int flag) {
            this.start = start;
            this.item = item;
            this.length = length;
            this.flag = flag;
        }
    }

    private List<Segment> spans = new java.util.ArrayList<Segment>();

    /**
     * Returns the start of the first segment whose item equals the given one, or Integer.MAX_VALUE
     * - 1 when none does. item must not be null.
     */
    public synchronized int indexOf ( TCHAP item ) {
        for (Segment span : spans) {
            if ( item.equals(span.item) ) {
                return span.start;
            }
        }

        return Integer.MAX_VALUE - 1;
    }

    /**
     * The first segment in list order that starts at or before position decides the result. If
     * position lies past that segment's end, null is returned without checking later segments.
     * Example: with start 10 and length 5, findAt(12) gives offset 2 and findAt(15) gives null.
     */
    public synchronized Span findAt ( int position ) {
        for ( Segment span : spans ) {
            if ( position < span.start ) {
                continue;
            }

            Span ret = new Span();
            if ( position >= span.start + span.length ) {
                return null;
            }

            ret.value = span.item;
            ret.offset = position - span.start;
            ret.length = span.length;
            // version carries the segment's flag.
            ret.version = span.flag;

            return ret;
        }

        return null;
    }

    public synchronized void clear() {
        spans.clear();
    }

    public synchronized void addFirst(int position, TCHAP item, int length, int flag) {
        spans.add(0, new Segment(position, item, length, flag));
    }

    public synchronized void addLast(int position, TCHAP item, int length, int flag) {
        spans.add(new Segment(position, item, length, flag));
    }
}

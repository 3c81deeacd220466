package cn.elvetro.manga.cache;

import java.util.List;

/**
 * Maps flat page positions to spans, each holding a chapter, its start and its length.
 */
class ChapterIndex2<TCHAP> {

    public class Location {
        TCHAP item;
        int offset;
        int length;
        int flag;
    }

    class Span {
        public int start;
        public TCHAP item;
        public int length;
        public int flag;

        public Span(int start, TCHAP item, int length, int flag) {
            this.start = start;
            this.item = item;
            this.length = length;
            this.flag = flag;
        }
    }

    private List<Span> spans = new java.util.ArrayList<Span>();

    /**
     * Returns the start of the first span holding item, or Integer.MAX_VALUE - 1 when none does.
     * item must be non-null.
     */
    public synchronized int indexOf ( TCHAP item ) {
        for (Span span : spans) {
            if ( item.equals(span.item) ) {
                return span.start;
            }
        }

        return Integer.MAX_VALUE - 1;
    }

    /**
     * The first span with start <= position decides the result. If position is past that span's
     * end, the result is null without checking later spans, so spans must be ordered by descending
     * start. Example: start 20 and length 15 give offset 7 for position 27, and null for position
     * 35.
     */
    public synchronized Location findAt ( int position ) {
        for ( Span span : spans ) {
            if ( position < span.start ) {
                continue;
            }

            Location ret = new Location();
            if ( position >= span.start + span.length ) {
                return null;
            }

            ret.item = span.item;
            ret.offset = position - span.start;
            ret.length = span.length;
            ret.flag = span.flag;

            return ret;
        }

        return null;
    }

    public synchronized void clear() {
        spans.clear();
    }

    public synchronized void addFirst(int position, TCHAP item, int length, int flag) {
        spans.add(0, new Span(position, item, length, flag));
    }

    public synchronized void addLast(int position, TCHAP item, int length, int flag) {
        spans.add(new Span(position, item, length, flag));
    }
}

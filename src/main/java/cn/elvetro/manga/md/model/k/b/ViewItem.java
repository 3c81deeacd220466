/*
 * Plain holder pairing a kind, a position and any payload object, with an optional span and
 * offset.
 */
package cn.elvetro.manga.md.model.k.b;

public class ViewItem {
    public int kind;
    public int position;
    public Object payload;
    public int span;
    public int offset;
    public int flags;

    /**
     * Each constructor fills fields in parameter order. span and offset stay 0 when not passed,
     * and none of the constructors sets flags.
     */
    public ViewItem(int kind, int position, Object payload) {
        this.kind = kind;
        this.position = position;
        this.payload = payload;
    }

    public ViewItem(int kind, int position, Object payload, int span) {
        this.kind = kind;
        this.position = position;
        this.payload = payload;
        this.span = span;
    }

    public ViewItem(int kind, int position, Object payload, int span, int offset) {
        this.kind = kind;
        this.position = position;
        this.payload = payload;
        this.span = span;
        this.offset = offset;
    }
}

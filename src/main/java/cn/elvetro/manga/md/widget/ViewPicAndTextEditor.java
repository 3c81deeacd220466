/*
 * A rich-text EditText that toggles bold, italic, underline and strikethrough over the selection.
 * It embeds images as [img]path[/img] text covered by an ImageSpan. While attached, it watches its
 * own text: beforeTextChanged snapshots the text, and afterTextChanged, when the characters
 * actually changed, strips styling spans and pushes that snapshot onto a bounded undo history. The
 * insert methods edit the Editable in place, call setText and then move the cursor past the
 * inserted text, so every insert passes through that watcher.
 */
package cn.elvetro.manga.md.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.CharacterStyle;
import android.text.style.ImageSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.util.AttributeSet;
import android.widget.EditText;

import cn.elvetro.manga.logic.AppPaths;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class ViewPicAndTextEditor extends EditText implements TextWatcher {
    /**
     * Snapshot taken in beforeTextChanged, which afterTextChanged compares against and pushes onto
     * the history.
     */
    private SpannableStringBuilder textBeforeChange;
    private Editable textAfterChange;
    private int spareIntA = 0;
    private int spareIntB = 0;
    private int spareIntC = 0;
    private int spareIntD = 0;
    private int spareIntE = 0;
    private int spareIntF = 0;
    private int spareIntG = 0;
    private int pixelBudget;
    private boolean formatEnabled = true;
    private int spareIndex = 0;
    /**
     * Maximum number of snapshots kept; the oldest is dropped to make room.
     */
    private int maxHistorySize = 100;
    /**
     * When true, the watcher neither snapshots, records history nor strips spans.
     */
    private boolean suppressHistory = false;
    /**
     * Texts as they were before each change, oldest first.
     */
    private List<Editable> undoHistory = new LinkedList<Editable>();

    public ViewPicAndTextEditor(Context context) {
        super(context);

        this.updatePixelBudget(null);
    }

    public ViewPicAndTextEditor(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.updatePixelBudget(attrs);
    }

    public ViewPicAndTextEditor(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        this.updatePixelBudget(attrs);
    }

    /**
     * Remove the given style from the selection, keeping the parts of its spans
     * that lie outside the selection
     */
    private void removeStyleSpans(int styleToRemove) {
        int start = this.getSelectionStart();
        int end = this.getSelectionEnd();

        Editable txt = this.getEditableText();

        // getSpans returns every style span overlapping the selection. Each one with the given
        // style is removed whole.
        StyleSpan[] toRemoveSpans = txt.getSpans(start, end, StyleSpan.class);
        List<TextRange> rangeToKeep = new ArrayList<TextRange>();

        for (StyleSpan styleSpan : toRemoveSpans) {
            // Spans of other styles, such as italic when removing bold, stay in place.
            if (styleSpan.getStyle() == styleToRemove) {
                rangeToKeep.add(new TextRange(styleToRemove, txt
                        .getSpanStart(styleSpan), txt.getSpanEnd(styleSpan)));

                txt.removeSpan(styleSpan);
            }
        }

        // Puts back only the parts outside the selection. For example, bold over 2..10 with
        // selection 4..6 leaves bold on 2..4 and 6..10.
        for (TextRange range : rangeToKeep) {
            if (range.isNonEmpty()) {
                if (range.getStart() < start) { // Keep range before the start
                    txt.setSpan(new StyleSpan(styleToRemove), range.getStart(),
                            start, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                if (range.getEnd() > end) {// Keep range after the end
                    txt.setSpan(new StyleSpan(styleToRemove), end, range.getEnd(),
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
        }
    }

    private void updatePixelBudget(AttributeSet attrs) {
        int height = getResources().getDisplayMetrics().heightPixels;
        int width = getResources().getDisplayMetrics().widthPixels;

        // For example, a 1080 by 1920 screen gives 1080 * 0.1 * 1920 = 207360.
        this.pixelBudget = (int) (width * 0.1f * height);
    }

    /**
     * Check if every char in the range is underlined
     */
    private boolean isRangeUnderlined(int start, int end) {
        // Collects the characters covered by an underline; the range counts as underlined only if
        // they equal the whole range text. For example, "abc" with only "ab" underlined collects
        // "ab" and returns false. An empty range returns true.
        StringBuilder styled = new StringBuilder();

        for (int i = start; i < end; i++) {
            UnderlineSpan[] spans = this.getEditableText().getSpans(i, i + 1, UnderlineSpan.class);
            if (spans.length > 0) {
                styled.append(this.getEditableText().subSequence(i, i + 1).toString());
            }
        }

        return this.getEditableText().subSequence(start, end).toString().equals(styled.toString());
    }

    /**
     * Style codes are Typeface.BOLD and Typeface.ITALIC, plus 3 for underline and 4 for
     * strikethrough, the same codes setTextStyle takes. Any other code returns false.
     */
    private boolean isRangeStyled(int style, int start, int end) {
        boolean status = false;

        switch (style) {
        case Typeface.BOLD:
            status = this.isRangeWithStyle(Typeface.BOLD, start, end);
            break;
        case Typeface.ITALIC:
            status = this.isRangeWithStyle(Typeface.ITALIC, start, end);
            break;
        case 3:// UNDERLINED
            status = this.isRangeUnderlined(start, end);
            break;
        case 4:// STRIKETHROUGH
            status = this.isRangeStrikethrough(start, end);
            break;
        }

        return status;
    }

    /**
     * Remove strikethrough from the selection, keeping the parts of its spans
     * that lie outside the selection
     */
    private void clearStrikethrough() {
        int start = this.getSelectionStart();
        int end = this.getSelectionEnd();

        Editable txt = this.getEditableText();

        // Every strikethrough span overlapping the selection is removed, whatever its extent.
        StrikethroughSpan[] toRemoveSpans = this.getEditableText().getSpans(start, end, StrikethroughSpan.class);

        List<TextRange> rangeToKeep = new ArrayList<TextRange>();
        for (StrikethroughSpan styleSpan : toRemoveSpans) {
            rangeToKeep.add(new TextRange(txt.getSpanStart(styleSpan), txt.getSpanEnd(styleSpan)));

            txt.removeSpan(styleSpan);
        }

        // Restore the parts of the removed spans outside the selection
        for (TextRange range : rangeToKeep) {
            if (range.isNonEmpty()) {
                if (range.getStart() < start) { // Keep range before the start
                    txt.setSpan(new StrikethroughSpan(), range.getStart(),
                            start, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                if (range.getEnd() > end) {// Keep range after the end
                    txt.setSpan(new StrikethroughSpan(), end, range.getEnd(),
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }

        }
    }

    /**
     * Check if every char in the range is struck through
     */
    private boolean isRangeStrikethrough(int start, int end) {
        // Same character-by-character check as isRangeUnderlined, applied to strikethrough.
        StringBuilder styled = new StringBuilder();

        for (int i = start; i < end; i++) {
            StrikethroughSpan[] spans = this.getEditableText().getSpans(i, i + 1, StrikethroughSpan.class);
            if (spans.length > 0) {
                styled.append(this.getEditableText().subSequence(i, i + 1).toString());
            }
        }

        return this.getEditableText().subSequence(start, end).toString().equals(styled.toString());
    }

    /**
     * Check if every char in the range has the specific style
     */
    private boolean isRangeWithStyle(int style, int start, int end) {
        // A character counts if any of its style spans has this style; spans with other styles are
        // ignored.
        StringBuilder styled = new StringBuilder();

        for (int i = start; i < end; i++) {
            StyleSpan[] spans = this.getEditableText().getSpans(i, i + 1, StyleSpan.class);
            for (StyleSpan span : spans) {
                if (span.getStyle() == style) {
                    styled.append(this.getEditableText().subSequence(i, i + 1).toString());
                    break;
                }
            }
        }

        return this.getEditableText().subSequence(start, end).toString().equals(styled.toString());
    }

    /**
     * Remove underline from the selection, keeping the parts of its spans
     * that lie outside the selection
     */
    private void clearUnderline() {
        int start = this.getSelectionStart();
        int end = this.getSelectionEnd();

        Editable txt = this.getEditableText();

        // Same removal and restore as clearStrikethrough, applied to underline spans.
        UnderlineSpan[] toRemoveSpans = this.getEditableText().getSpans(start, end, UnderlineSpan.class);
        List<TextRange> rangeToKeep = new ArrayList<TextRange>();

        for (UnderlineSpan styleSpan : toRemoveSpans) {
            rangeToKeep.add(new TextRange(txt.getSpanStart(styleSpan), txt.getSpanEnd(styleSpan)));

            txt.removeSpan(styleSpan);
        }

        // Restore the parts of the removed spans outside the selection
        for (TextRange range : rangeToKeep) {
            if (range.isNonEmpty()) {
                if (range.getStart() < start) { // Keep range before the start
                    txt.setSpan(new UnderlineSpan(), range.getStart(), start,
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                if (range.getEnd() > end) {// Keep range after the end
                    txt.setSpan(new UnderlineSpan(), end, range.getEnd(),
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }

        }
    }

    /**
     * insert line break at cursor
     */
    public void insertLineBreak() {
        // Inserts at the selection start; a non-empty selection is pushed right, not replaced.
        Editable txt = this.getEditableText();
        int start = this.getSelectionStart();
        String lineBreaks = "\n";
        txt.insert(start, lineBreaks);

        // The cursor is set explicitly afterwards, just past the inserted break.
        this.setText(txt);
        this.setSelection(start + lineBreaks.length());
    }

    /**
     * Works like insertLineBreak for any string; str must be non-null.
     */
    public void insertText(String str) {
        Editable txt = this.getEditableText();
        int start = this.getSelectionStart();
        txt.insert(start, str);

        this.setText(txt);
        this.setSelection(start + str.length());
    }

    /**
     * insert image at cursor
     */
    public void insertImage(String strImg, Bitmap bitmap, int width, int height) {
        Editable txt = this.getEditableText();
        int start = this.getSelectionStart();

        // Puts the image on its own line: a break comes first unless the cursor is at the start or
        // just after a newline. For example, "ab|" becomes "ab\n", then the image, then two
        // breaks.
        if (start != 0 && txt.charAt(start - 1) != '\n') {
            this.insertLineBreak();
        }

        this.insertImageSpan(strImg, bitmap, width, height);

        // Two breaks follow, leaving an empty line after the image with the cursor below it.
        this.insertLineBreak();
        this.insertLineBreak();
    }

    @Override
    public void afterTextChanged(Editable editable) {
        if( suppressHistory == false ) {
            textAfterChange = new SpannableStringBuilder(editable);

            // Only changes to the characters count; an edit that leaves the same string adds no
            // history and strips nothing.
            if( editable == null || editable.toString().equals(this.textBeforeChange.toString()) == false) {
                if( editable != null ) {
                    // After a text edit, every CharacterStyle in the whole text is dropped,
                    // including styles set by setTextStyle. Only image spans whose path starts
                    // with AppPaths.getElvetroDir() survive.
                    CharacterStyle characterStyles[] = editable.getSpans(0, editable.length(), CharacterStyle.class);
                    for( CharacterStyle characterStyle : characterStyles ) {
                        if( characterStyle instanceof ImageSpan) {
                            int nSpanStart = editable.getSpanStart(characterStyle);
                            int nSpanEnd = editable.getSpanEnd(characterStyle);

                            // The span covers the whole [img]path[/img] tag, so the path is read
                            // back by dropping the tags and trimming.
                            String strImgLocalPath = editable.subSequence(nSpanStart, nSpanEnd)
                                    .toString()
                                    .replace("[img]", "")
                                    .replace("[/img]" , "")
                                    .trim();

                            if( !strImgLocalPath.startsWith(AppPaths.getElvetroDir()) ) {
                                editable.removeSpan(characterStyle);
                            }
                        } else {
                            editable.removeSpan(characterStyle);
                        }
                    }
                }

                // Caps the history at maxHistorySize by dropping the oldest snapshot first; for
                // example, the 101st recorded change removes the first.
                if( undoHistory.size() >= maxHistorySize ) {
                    undoHistory.remove(0);
                }

                // The stored entry is the text before this change; spareIndex then points one past
                // the newest entry.
                undoHistory.add(textBeforeChange);
                spareIndex = undoHistory.size();
            }
        }
    }


    /**
     * Inserts [img]strImg[/img] at the cursor with the bitmap drawn over the whole tag at width by
     * height. A null or empty path or a null bitmap does nothing. Because the insertion passes
     * through afterTextChanged while attached, the span stays only if strImg starts with
     * AppPaths.getElvetroDir().
     */
    public void insertImageSpan(String strImg, Bitmap bitmap, int width, int height) {
        if (strImg == null || strImg.length() == 0 || bitmap == null) {
            return;
        }

        Editable txt = this.getEditableText();
        int start = this.getSelectionStart();

        ImageSpan imgSpan = new ImageSpan(this.getContext(), bitmap, 1);
        // These bounds set the size the image is drawn at.
        imgSpan.getDrawable().setBounds( 0, 0, width, height);
        String tagBB = "[img]" + strImg + "[/img]";
        SpannableString spanStr = new SpannableString(tagBB);
        spanStr.setSpan(imgSpan, 0, tagBB.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        txt.insert(start, spanStr);

        this.setText(txt);
        this.setSelection(start + spanStr.length());
    }


    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        if( suppressHistory == false ) {
            // A copy is needed because s is the live text that is about to change.
            this.textBeforeChange = new SpannableStringBuilder(s);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // The watcher is active only while attached, so edits made while detached add no history
        // and keep their spans.
        this.addTextChangedListener(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        this.removeTextChangedListener(this);
    }

    @Override
    public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
    }


    /**
     * Toggles a style over the selection. If any character lacks it, the style is added over the
     * whole selection; otherwise it is removed there. For example, selecting all of "hello" with
     * only "he" bold makes it fully bold, and a second call clears it. An empty selection or an
     * unknown code does nothing.
     */
    public void setTextStyle(int styleType) {
        int start = this.getSelectionStart();
        int end = this.getSelectionEnd();

        Editable txt = this.getEditableText();

        if (start < end) {
            switch (styleType) {
            case Typeface.BOLD:

                if (this.isRangeStyled(styleType, start, end) == false) {
                    txt.setSpan(new StyleSpan(Typeface.BOLD), start,
                            end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                } else {
                    removeStyleSpans(Typeface.BOLD);
                }
                break;

            case Typeface.ITALIC:
                if (this.isRangeStyled(styleType, start, end) == false) {
                    txt.setSpan(new StyleSpan(Typeface.ITALIC), start,
                            end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                } else {
                    removeStyleSpans(Typeface.ITALIC);
                }
                break;

            case 3:// UNDERLINED
                if (this.isRangeStyled(styleType, start, end) == false) {
                    txt.setSpan(new UnderlineSpan(), start, end,
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                } else {
                    clearUnderline();
                }
                break;

            case 4:// STRIKETHROUGH
                if (this.isRangeStyled(styleType, start, end) == false) {
                    txt.setSpan(new StrikethroughSpan(), start, end,
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                } else {
                    clearStrikethrough();
                }
                break;
            }
        }
    }

    /**
     * Start and end of a span, with an optional style; isNonEmpty is true only when start comes
     * before end.
     */
    public class TextRange {
        private int start;
        private int end;
        private int style;

        public TextRange(int start, int end) {
            this.start = start;
            this.end = end;
        }

        public TextRange(int style, int start, int end) {
            this.style = style;
            this.start = start;
            this.end = end;
        }

        public int getStart() {
            return start;
        }

        public int getEnd() {
            return end;
        }

        public boolean isNonEmpty() { return start < end; }
    }
}

/*
 * A small working replacement for the KnifeText rich-text editor (io.github.mthli:knife), which is
 * not served to this build. It keeps only what the app uses: character styles and paragraph styles
 * on the selection, a format query, clearing, and HTML in/out through android.text.Html.
 */
package io.github.mthli.knife;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.text.Editable;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.BulletSpan;
import android.text.style.QuoteSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.util.AttributeSet;
import android.widget.EditText;

public class KnifeText extends EditText {
    public static final int FORMAT_BOLD = 1;
    public static final int FORMAT_ITALIC = 2;
    public static final int FORMAT_UNDERLINED = 3;
    public static final int FORMAT_STRIKETHROUGH = 4;
    public static final int FORMAT_BULLET = 5;
    public static final int FORMAT_QUOTE = 6;

    public KnifeText(Context context) {
        super(context);
    }

    public KnifeText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public KnifeText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void bold(boolean valid) {
        applyCharacterFormat(FORMAT_BOLD, valid);
    }

    public void italic(boolean valid) {
        applyCharacterFormat(FORMAT_ITALIC, valid);
    }

    public void underline(boolean valid) {
        applyCharacterFormat(FORMAT_UNDERLINED, valid);
    }

    public void strikethrough(boolean valid) {
        applyCharacterFormat(FORMAT_STRIKETHROUGH, valid);
    }

    public void bullet(boolean valid) {
        applyParagraphFormat(FORMAT_BULLET, valid);
    }

    public void quote(boolean valid) {
        applyParagraphFormat(FORMAT_QUOTE, valid);
    }

    public boolean contains(int format) {
        int start = selStart();
        int end = selEnd();
        if (isParagraphFormat(format)) {
            int first = paragraphStart(start);
            int lastPs = paragraphStart(end);
            for (int ps = first; ; ps = paragraphExtent(ps)) {
                // the empty last line never holds a span, so it counts only when it is all there is
                boolean emptyEnd = ps == length() && ps > first;
                if (!emptyEnd && !paragraphHas(format, ps)) {
                    return false;
                }
                if (ps >= lastPs) {
                    return true;
                }
            }
        }
        if (start == end) {
            if (start == 0) {
                return false;
            }
            start--;
        }
        // every character of [start, end) must be covered by a span of this format
        boolean[] covered = new boolean[end - start];
        Editable text = getEditableText();
        for (Object span : text.getSpans(start, end, Object.class)) {
            if (!isFormat(span, format) || (text.getSpanFlags(span) & Spanned.SPAN_COMPOSING) != 0) {
                continue;
            }
            int from = Math.max(text.getSpanStart(span), start);
            int to = Math.min(text.getSpanEnd(span), end);
            for (int i = from; i < to; i++) {
                covered[i - start] = true;
            }
        }
        for (boolean c : covered) {
            if (!c) {
                return false;
            }
        }
        return true;
    }

    public void clearFormats() {
        Editable text = getEditableText();
        for (Object span : text.getSpans(0, text.length(), Object.class)) {
            if (span instanceof StyleSpan || span instanceof UnderlineSpan
                    || span instanceof StrikethroughSpan || span instanceof BulletSpan
                    || span instanceof QuoteSpan) {
                text.removeSpan(span);
            }
        }
    }

    // Trailing newlines that Html adds after the last block are dropped, so that saving and
    // loading a note again does not add empty lines.
    @SuppressWarnings("deprecation")
    public void fromHtml(String source) {
        String html = source == null ? "" : source;
        SpannableStringBuilder text = new SpannableStringBuilder(
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                        ? Html.fromHtml(html, Html.FROM_HTML_MODE_COMPACT) : Html.fromHtml(html));
        while (text.length() > 0 && text.charAt(text.length() - 1) == '\n') {
            text.delete(text.length() - 1, text.length());
        }
        setText(text);
    }

    // Paragraph-by-paragraph output, the mode in which Html writes bullets as <ul><li>. Html also
    // writes a <br> for the newline that closes the text before and inside a blockquote; those two
    // are dropped, since fromHtml gives that newline back by itself.
    @SuppressWarnings("deprecation")
    public String toHtml() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return Html.toHtml(getEditableText());
        }
        return Html.toHtml(getEditableText(), Html.TO_HTML_PARAGRAPH_LINES_INDIVIDUAL)
                .replace("<br>\n<blockquote>", "<blockquote>")
                .replace("<br>\n</blockquote>", "</blockquote>");
    }

    private void applyCharacterFormat(int format, boolean valid) {
        int start = selStart();
        int end = selEnd();
        if (start >= end) {
            return;
        }
        Editable text = getEditableText();
        if (!valid) {
            removeRange(format, start, end);
            return;
        }
        // merge with spans of the same format that overlap or touch the selection
        int from = start;
        int to = end;
        for (Object span : text.getSpans(start, end, Object.class)) {
            if (isFormat(span, format)) {
                from = Math.min(from, text.getSpanStart(span));
                to = Math.max(to, text.getSpanEnd(span));
                text.removeSpan(span);
            }
        }
        text.setSpan(newSpan(format), from, to, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    // Paragraph spans cover whole paragraphs, newline included, with SPAN_PARAGRAPH so that they
    // keep to paragraph bounds while the text is edited (and Html writes bullets as list items).
    private void applyParagraphFormat(int format, boolean valid) {
        int ps = paragraphStart(selStart());
        int lastPs = paragraphStart(selEnd());
        if (!valid) {
            removeRange(format, ps, paragraphExtent(lastPs));
            return;
        }
        while (true) {
            int pe = paragraphExtent(ps);
            // the empty last line is skipped: an empty span there would not grow as text is typed
            if (pe > ps && !paragraphHas(format, ps)) {
                getEditableText().setSpan(newSpan(format), ps, pe, Spanned.SPAN_PARAGRAPH);
            }
            if (ps >= lastPs) {
                return;
            }
            ps = paragraphExtent(ps);
        }
    }

    // Removes the format from [start, end), keeping the parts of spans that lie outside it.
    private void removeRange(int format, int start, int end) {
        Editable text = getEditableText();
        int flags = isParagraphFormat(format) ? Spanned.SPAN_PARAGRAPH : Spanned.SPAN_EXCLUSIVE_EXCLUSIVE;
        for (Object span : text.getSpans(start, end, Object.class)) {
            int spanStart = text.getSpanStart(span);
            int spanEnd = text.getSpanEnd(span);
            if (!isFormat(span, format) || spanStart >= end || spanEnd <= start) {
                continue;
            }
            text.removeSpan(span);
            if (spanStart < start) {
                text.setSpan(newSpan(format), spanStart, start, flags);
            }
            if (spanEnd > end) {
                text.setSpan(newSpan(format), end, spanEnd, flags);
            }
        }
    }

    private boolean paragraphHas(int format, int ps) {
        Editable text = getEditableText();
        int pe = paragraphExtent(ps);
        for (Object span : text.getSpans(ps, pe, Object.class)) {
            if (isFormat(span, format) && text.getSpanStart(span) < pe && text.getSpanEnd(span) > ps) {
                return true;
            }
        }
        return false;
    }

    // Where the paragraph starting at ps ends: just after its newline, or at the end of the text.
    private int paragraphExtent(int ps) {
        int pe = paragraphEnd(ps);
        return pe < length() ? pe + 1 : pe;
    }

    private int paragraphStart(int pos) {
        Editable text = getEditableText();
        int i = Math.min(pos, text.length());
        while (i > 0 && text.charAt(i - 1) != '\n') {
            i--;
        }
        return i;
    }

    private int paragraphEnd(int pos) {
        Editable text = getEditableText();
        int i = pos;
        while (i < text.length() && text.charAt(i) != '\n') {
            i++;
        }
        return i;
    }

    private int selStart() {
        return Math.max(0, Math.min(getSelectionStart(), getSelectionEnd()));
    }

    private int selEnd() {
        return Math.max(0, Math.max(getSelectionStart(), getSelectionEnd()));
    }

    private static boolean isParagraphFormat(int format) {
        return format == FORMAT_BULLET || format == FORMAT_QUOTE;
    }

    private static boolean isFormat(Object span, int format) {
        switch (format) {
            case FORMAT_BOLD:
                return span instanceof StyleSpan && ((StyleSpan) span).getStyle() == Typeface.BOLD;
            case FORMAT_ITALIC:
                return span instanceof StyleSpan && ((StyleSpan) span).getStyle() == Typeface.ITALIC;
            case FORMAT_UNDERLINED:
                return span instanceof UnderlineSpan;
            case FORMAT_STRIKETHROUGH:
                return span instanceof StrikethroughSpan;
            case FORMAT_BULLET:
                return span instanceof BulletSpan;
            case FORMAT_QUOTE:
                return span instanceof QuoteSpan;
            default:
                return false;
        }
    }

    private static Object newSpan(int format) {
        switch (format) {
            case FORMAT_BOLD:
                return new StyleSpan(Typeface.BOLD);
            case FORMAT_ITALIC:
                return new StyleSpan(Typeface.ITALIC);
            case FORMAT_UNDERLINED:
                return new UnderlineSpan();
            case FORMAT_STRIKETHROUGH:
                return new StrikethroughSpan();
            case FORMAT_BULLET:
                return new BulletSpan();
            default:
                return new QuoteSpan();
        }
    }
}

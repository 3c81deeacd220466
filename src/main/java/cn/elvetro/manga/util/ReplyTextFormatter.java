/*
 * Turns text with embedded #{...}# tags into a Spannable. Plain text between tags is kept, and
 * each tag is replaced by its text, made clickable when the tag has a type. buildReplyTag writes
 * such tags, and setListener supplies the listener each new span receives, so it must be set
 * before parse.
 */
package cn.elvetro.manga.util;

import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.View;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class ReplyTextFormatter {

    public interface OnSpanClickListener {
        void onSpanClick(View widget, int type, String param);
    }

    private OnSpanClickListener listener;

    /**
     * For postId 42 and floor 3 this gives #{text:"回复3楼:",type:-101,param:"42,3"}# followed by a
     * space.
     */
    public static String buildReplyTag(int postId, int floor) {
        return String.format("#{text:\"回复%d楼:\",type:%d,param:\"%d,%d\"}# ",
                floor, -101, postId, floor);
    }

    private CharSequence parseSpan(String part) {
        String spanText = "";
        if (!TextUtils.isEmpty(part)) {
            JSONObject spCfg;
            try {
                // Strips the leading and trailing '#' so "#{...}#" becomes a JSON object; org.json
                // accepts the unquoted keys that buildReplyTag writes.
                String configStr = part.substring(1, part.length() - 1);
                spCfg = new JSONObject(configStr);
                spanText = spCfg.getString("text");
            } catch (JSONException e) {
                // A tag that is not valid JSON or lacks text yields "" and drops out of the
                // output.
                return spanText;
            }

            try {
                SpannableString orgSPanText = new SpannableString(spanText);
                // Without a type the text is returned plain; a type without param also falls
                // through to plain text.
                if (spCfg.has("type")) {
                    int type = spCfg.getInt("type");
                    String linkParam = spCfg.getString("param");
                    orgSPanText.setSpan(
                            new ReplyLinkSpan(type, linkParam, listener),
                            0, orgSPanText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                    );
                    return orgSPanText;
                }
            } catch (JSONException ignored) {

            }
        }
        return spanText;
    }

    public Spannable parse(String content) {
        // The non-greedy pattern stops at the first }# so that adjacent tags match separately.
        Pattern linkPattern = Pattern.compile("#\\{.+?\\}#");
        Matcher matcher = linkPattern.matcher(content);
        int beginIndex = 0;
        SpannableStringBuilder parsedContent = new SpannableStringBuilder();
        while (matcher.find()) {
            int tagBegin = matcher.start();
            int tagEnd = matcher.end();
            if (beginIndex < tagBegin) {
                String beforePart = content.substring(beginIndex, tagBegin);
                parsedContent.append(beforePart);
            }
            beginIndex = tagEnd;

            String part = content.substring(tagBegin, tagEnd);
            parsedContent.append(parseSpan(part));
        }
        int contentEnd = content.length();
        // When nothing follows the last tag, or the content is empty, a single space is appended
        // instead.
        String afterPart = (beginIndex < contentEnd) ?
                content.substring(beginIndex, contentEnd) :
                " ";
        parsedContent.append(afterPart);
        return parsedContent;
    }

    public void setListener(final OnSpanClickListener l) {
        this.listener = l;
    }
}

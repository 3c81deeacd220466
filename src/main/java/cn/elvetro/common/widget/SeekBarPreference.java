/*
 * A dialog preference that edits an integer with a seek bar. The constructor reads the message,
 * suffix text, default and maximum from attributes in the Android namespace. onSetInitialValue and
 * onCreateDialogView load the stored value into progress, and onBindDialogView pushes the maximum
 * and progress onto the bar. Each progress change updates the large label and is offered to the
 * preference change listener. If the listener accepts it, the value is persisted, and it is then
 * forwarded to the optional ProgressListener.
 */
package cn.elvetro.common.widget;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

public class SeekBarPreference extends DialogPreference implements SeekBar.OnSeekBarChangeListener {
    private Context context;

    private String dialogMessage;
    private int maxValue;
    private String text;
    private SeekBar seekBar;
    private TextView progressText;
    private TextView messageView;
    /**
     * The value the bar shows when the dialog opens. It is filled from storage or from the default
     * before the bar is built.
     */
    private int progress = 0;

    private int defaultValue;

    private ProgressListener progressListener;

    public SeekBarPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;

        // 取得自定义属性值
        dialogMessage = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "dialogMessage");
        text = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "text");
        // Falls back to 0 when the attribute is absent and serves as the fallback for
        // getPersistedInt. The maximum falls back to 100.
        defaultValue = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android", "defaultValue", 0);
        maxValue = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android", "max", 100);
    }

    public void setProgressListener(ProgressListener listener) {
        progressListener = listener;
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);
        seekBar.setMax(maxValue);
        seekBar.setProgress(progress);
    }

    @Override
    protected View onCreateDialogView() {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(6, 6, 6, 6);

        if (dialogMessage != null) {
            messageView = new TextView(context);
            messageView.setText(dialogMessage);
            layout.addView(messageView);
        }

        progressText = new TextView(context);
        progressText.setGravity(Gravity.CENTER_HORIZONTAL);
        progressText.setTextSize(32);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        
        layout.addView(progressText, params);

        int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getContext().getResources().getDisplayMetrics());
        
        seekBar = new SeekBar(context);
        seekBar.setOnSeekBarChangeListener(this);
        params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.topMargin = margin;
        params.bottomMargin = margin;
        layout.addView(seekBar, params);
        // Storage is read again each time the dialog view is built, so the bar shows the last
        // persisted value rather than the one loaded at construction.
        if (shouldPersist())
            progress = getPersistedInt(defaultValue);

        seekBar.setMax(maxValue);
        seekBar.setProgress(progress);
        return layout;
    }

    /**
     * Runs for user drags and also when setProgress changes the value during dialog setup. For
     * example, progress 40 with text "%" shows "40%". Because persisting happens here, values are
     * saved while dragging, not only when the dialog closes.
     */
    @Override
    public void onProgressChanged(SeekBar seek, int newProgress, boolean fromUser) {
        String t = String.valueOf(newProgress);
        progressText.setText(text == null ? t : t.concat(text));
        if (callChangeListener(new Integer(newProgress)) && shouldPersist())
            persistInt(newProgress);

        if (progressListener != null) {
            progressListener.onProgress(newProgress);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seek) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seek) {
    }

    /**
     * With restore true, the stored value is read with the XML default as fallback. Otherwise the
     * default object supplied by the framework is expected to be an Integer.
     */
    @Override
    protected void onSetInitialValue(boolean restore, Object defaultValue) {
        super.onSetInitialValue(restore, defaultValue);
        if (restore)
            progress = shouldPersist() ? getPersistedInt(this.defaultValue) : 0;
        else
            progress = ((Integer) defaultValue).intValue();
    }
    
    /**
     * Notified on every progress change, including changes the preference change listener
     * rejected.
     */
    public interface ProgressListener {
        public void onProgress(int newProgress);
    }
}

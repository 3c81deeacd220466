/*
 * Checkbox preference drawn with a radio-button widget that also carries an arbitrary value, which
 * callers set and read through setValue and getValue.
 */
package cn.elvetro.manga.ui;

import android.content.Context;
import android.preference.CheckBoxPreference;

public class RadioButtonPreference extends CheckBoxPreference {

    public RadioButtonPreference(Context context) {
        super(context);
        initLayout();
    }

    private void initLayout() {
        setWidgetLayoutResource(R.layout.view_preference_widget_radio_button);
    }


    /**
     * 扩展值
     */
    private Object value;

    public Object getValue() {
        return value;
    }

    public void setValue(Object mode) {
        this.value = mode;
    }
}

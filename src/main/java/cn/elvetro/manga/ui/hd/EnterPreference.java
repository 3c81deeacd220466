/*
 * A Preference subclass that adds no behavior of its own. Each of its three constructors passes
 * its arguments unchanged to the matching Preference constructor.
 */
package cn.elvetro.manga.ui.hd;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;

public class EnterPreference extends Preference {
	public EnterPreference(Context context) {
		super(context);
	}

	public EnterPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public EnterPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}

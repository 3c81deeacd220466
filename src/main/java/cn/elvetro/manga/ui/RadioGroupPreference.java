/*
 * Presents titled radio rows under a category and keeps a single string selection, written with
 * persistString. The rows are built from parallel titles, values and summaries arrays when the
 * group is attached, and then the stored string, or the default when none is stored, is applied.
 * Row clicks and restored instance state go through setSelectedValue, which checks the new row,
 * unchecks the previous one and persists. An empty or null string stands for no selection
 * throughout.
 */
package cn.elvetro.manga.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.AttributeSet;

public class RadioGroupPreference extends PreferenceCategory implements
		Preference.OnPreferenceClickListener {
	/**
	 * Null when the attribute is absent, and then nothing is selected on first attach.
	 */
	private String defaultValue;
	private String selectedValue;

	private CharSequence[] titles;
	private CharSequence[] values;
	private CharSequence[] summaries;

	public RadioGroupPreference(Context context) {
		this(context, null);
	}

	public RadioGroupPreference(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.preferenceCategoryStyle);
	}

	public RadioGroupPreference(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		readAttributes(context, attrs);
	}

	private void readAttributes(Context context, AttributeSet attrs) {
		final TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.RadioGroupPreference, 0, 0);

		if (a != null) {
			// Index 0 of the RadioGroupPreference styleable array, with titles, summaries and
			// values at 1, 2 and 3.
			defaultValue = a.getString(0);
			titles = a.getTextArray(1);
			values = a.getTextArray(3);
			summaries = a.getTextArray(2);

			a.recycle();
		}
	}

	public String getSelectedValue() {
		return selectedValue;
	}

	/**
	 * An empty or null value returns false and changes nothing, while a value with no matching row
	 * returns true without being stored. Otherwise the row is checked, and if the value differs,
	 * the old row must be unchecked (or there must be none) before storing. Example: current "b",
	 * value "c": row "c" checked, row "b" unchecked, "c" persisted, true; passing "b" instead
	 * returns false.
	 */
	public boolean setSelectedValue(String value) {
		boolean r = false;
		if (!TextUtils.isEmpty(value)) {
			if (setItemChecked(value, true)) {
				if (!value.equals(selectedValue)) {
					if (TextUtils.isEmpty(selectedValue)
							|| setItemChecked(selectedValue, false)) {
						selectedValue = value;
						persistString(selectedValue);
						r = true;
					}
				}
			} else {
				r = true;
			}
		}
		return r;
	}

	public boolean setItemChecked(String value, boolean checked) {
		// An empty value never matches, so an unset selectedValue is not looked up.
		if (!TextUtils.isEmpty(value)) {
			RadioButtonPreference item = findPreferenceByValue(value);
			if (item != null) {
				item.setChecked(checked);
				return true;
			}
		}
		return false;
	}

	public RadioButtonPreference findPreferenceByValue(String key) {
		Preference item;
		int max = getPreferenceCount();
		for (int n = 0; n < max; n++) {
			item = getPreference(n);
			if (item != null && item instanceof RadioButtonPreference) {
				RadioButtonPreference firstGroupItem = (RadioButtonPreference) item;
				Object value = firstGroupItem.getValue();
				// Rows hold String values, so String.equals compares the text, and the first
				// matching row wins.
				if (value.equals(key)) {
					return firstGroupItem;
				}
			}
		}
		return null;
	}

	@Override
	protected void onAttachedToHierarchy(PreferenceManager preferenceManager) {
		super.onAttachedToHierarchy(preferenceManager);

		if (titles != null) {
			int max = titles.length;
			for (int n = 0; n < max; n++) {
				// Entries with an empty title or a missing or empty value are dropped, so row
				// positions can differ from array positions.
				if (TextUtils.isEmpty(titles[n])) {
					continue;
				}
				if (values == null || values.length <= n) {
					continue;
				}
				if (TextUtils.isEmpty(values[n])) {
					continue;
				}

				RadioButtonPreference item = new RadioButtonPreference(
						getContext());
				item.setTitle(titles[n]);
				// Only the group writes to preferences, so each row keeps just its check mark.
				item.setPersistent(false);
				item.setValue(values[n].toString());
				if (summaries != null && summaries.length > n
						&& !TextUtils.isEmpty(summaries[n])) {
					item.setSummary(summaries[n]);
				}

				item.setOnPreferenceClickListener(this);

				addPreference(item);
			}

			// The empty string is the nothing-stored marker, so a stored empty string also falls
			// back to defaultValue, and with no default nothing is checked.
			String value = getPersistedString("");
			if (TextUtils.isEmpty(value)) {
				if (!TextUtils.isEmpty(defaultValue)) {
					setSelectedValue(defaultValue);
				}
			} else {
				setSelectedValue(value);
			}
		}
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		return a.getString(index);
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		boolean r = false;
		if (preference != null && preference instanceof RadioButtonPreference) {
			RadioButtonPreference item = (RadioButtonPreference) preference;
			// The cast holds for rows built in onAttachedToHierarchy, which all get String values.
			setSelectedValue((String) item.getValue());
			r = true;
		}
		return r;
	}

	/**
	 * The parcel holds the superclass state, then one string (null is allowed by
	 * Parcel.writeString), and readString in the Parcel constructor must follow the same order.
	 */
	private static class SavedState extends BaseSavedState {
		String savedValue;

		@SuppressWarnings("unused")
		public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
			@Override
			public SavedState createFromParcel(Parcel parcel) {
				return new SavedState(parcel);
			}

			@Override
			public SavedState[] newArray(int i) {
				return new SavedState[i];
			}
		};

		public SavedState(Parcel p) {
			super(p);
			savedValue = p.readString();
		}

		public SavedState(Parcelable parcelable) {
			super(parcelable);
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			super.writeToParcel(dest, flags);
			dest.writeString(savedValue);
		}
	}

	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		// Only an exact SavedState instance is unpacked; null and any other state go to the
		// superclass.
		if (state == null || !state.getClass().equals(SavedState.class)) {
			super.onRestoreInstanceState(state);
			return;
		}

		SavedState myState = (SavedState) state;
		super.onRestoreInstanceState(myState.getSuperState());
		// If no row matches the saved value, setSelectedValue neither checks nor stores anything.
		setSelectedValue(myState.savedValue);
	}

	@Override
	protected Parcelable onSaveInstanceState() {
		Parcelable superState = super.onSaveInstanceState();
		// Persistent groups rely on preferences for the selection, so only non-persistent ones
		// carry it in SavedState.
		if (isPersistent()) {
			return superState;
		}

		final SavedState myState = new SavedState(superState);
		myState.savedValue = getSelectedValue();
		return myState;
	}
}

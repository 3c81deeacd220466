/*
 * Shows a group of radio-button rows built from attribute arrays and keeps one integer selection,
 * persisted with persistInt under the group's key. Attributes are read in the constructor, but the
 * rows are only created in onAttachedToHierarchy, which then applies the stored or default value
 * through setSelectedValue. Each row click comes back through onPreferenceClick into the same
 * setSelectedValue path, which checks the new row, unchecks the old one and persists. When the
 * group is not persistent, the selection is carried across state saves by SavedState instead.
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

public class RadioGroupIntPreference extends PreferenceCategory implements
		Preference.OnPreferenceClickListener {
	/**
	 * Applied only when nothing has been persisted yet; it falls back to 0 when the attribute is
	 * absent.
	 */
	private int defaultValue;
	/**
	 * Starts at 0, which setSelectedValue treats as no previous selection.
	 */
	private int selectedValue;

	private CharSequence[] titles;
	private CharSequence[] values;
	private CharSequence[] summaries;

	public RadioGroupIntPreference(Context context) {
		this(context, null);
	}

	public RadioGroupIntPreference(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.preferenceCategoryStyle);
	}

	public RadioGroupIntPreference(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		readAttributes(context, attrs);
	}

	/**
	 * The indexes are positions in the RadioGroupIntPreference styleable array: 0 for the default,
	 * 1 for titles, 2 for summaries and 3 for values, and titles and values are matched by index.
	 */
	private void readAttributes(Context context, AttributeSet attrs) {
		final TypedArray a = context
				.obtainStyledAttributes(attrs,
						R.styleable.RadioGroupIntPreference, 0, 0);

		if (a != null) {
			defaultValue = a.getInteger(0, 0);
			titles = a.getTextArray(1);
			values = a.getTextArray(3);
			summaries = a.getTextArray(2);
			a.recycle();
		}
	}

	public int getSelectedValue() {
		return selectedValue;
	}

	/**
	 * Returns false when the value is already selected, or when its row exists but the previous
	 * row is not found. Returns true after a change, and also when no row carries the value, in
	 * which case nothing is checked or stored. Example: selected 2, value 5, both rows present:
	 * row 5 is checked, row 2 unchecked, 5 stored and persisted, result true.
	 */
	public boolean setSelectedValue(int value) {
		boolean r = true;
		if (setItemChecked(value, true)) {
			r = false;
			if (value != selectedValue) {
				// A selectedValue of 0 with no matching item counts as nothing selected yet. Otherwise
				// the old item must be found and unchecked before the new value is
				// stored and persisted.
				if (setItemChecked(selectedValue, false) || selectedValue == 0) {
					selectedValue = value;
					persistInt(selectedValue);
					r = true;
				}
			}
		}
		return r;
	}

	/**
	 * The result only says whether a row with that value exists; the stored selection is not
	 * touched here.
	 */
	public boolean setItemChecked(int value, boolean checked) {
		RadioButtonPreference item = findPreferenceByValue(value);
		if (item != null) {
			item.setChecked(checked);
			return true;
		}
		return false;
	}

	/**
	 * Linear scan of direct children that skips non-radio children. The int is boxed to Integer,
	 * so it matches rows whose value was set as an Integer, as onAttachedToHierarchy does, and the
	 * first match wins.
	 */
	public RadioButtonPreference findPreferenceByValue(int key) {
		Preference item;
		int max = getPreferenceCount();
		for (int n = 0; n < max; n++) {
			item = getPreference(n);
			if (item != null && item instanceof RadioButtonPreference) {
				RadioButtonPreference firstGroupItem = (RadioButtonPreference) item;
				Object value = firstGroupItem.getValue();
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

		// Entries with an empty title or a missing or empty value are skipped, so row n need not
		// sit at child index n.
		if (titles != null) {
			int max = titles.length;
			for (int n = 0; n < max; n++) {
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
				// Rows store nothing themselves; only the group persists the chosen value.
				item.setPersistent(false);
				// Values must be decimal integer strings, because Integer.valueOf throws
				// NumberFormatException for anything else.
				item.setValue(Integer.valueOf(values[n].toString()));
				if (summaries != null && summaries.length > n
						&& !TextUtils.isEmpty(summaries[n])) {
					item.setSummary(summaries[n]);
				}

				item.setOnPreferenceClickListener(this);

				addPreference(item);
			}

			// -1 is the nothing-stored marker, so a stored -1 also leads to defaultValue being
			// applied.
			int value = getPersistedInt(-1);
			if (value == -1) {
				setSelectedValue(defaultValue);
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
		// The click is reported as handled for any radio row, whatever setSelectedValue returns.
		if (preference != null && preference instanceof RadioButtonPreference) {
			RadioButtonPreference item = (RadioButtonPreference) preference;
			setSelectedValue(((Integer) item.getValue()).intValue());
			r = true;
		}
		return r;
	}

	/**
	 * The parcel holds the superclass state followed by one int, and the Parcel constructor must
	 * read them in the order writeToParcel writes them.
	 */
	private static class SavedState extends BaseSavedState {
		int savedValue;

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
			savedValue = p.readInt();
		}

		public SavedState(Parcelable parcelable) {
			super(parcelable);
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			super.writeToParcel(dest, flags);
			dest.writeInt(savedValue);
		}
	}

	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		// Only an exact SavedState instance is unpacked; null and any other state go to the
		// superclass unchanged.
		if (state == null || !state.getClass().equals(SavedState.class)) {
			super.onRestoreInstanceState(state);
			return;
		}

		SavedState myState = (SavedState) state;
		super.onRestoreInstanceState(myState.getSuperState());
		setSelectedValue(myState.savedValue);
	}

	@Override
	protected Parcelable onSaveInstanceState() {
		Parcelable superState = super.onSaveInstanceState();
		// A persistent group already keeps its selection in preferences, so only a non-persistent
		// one wraps it in SavedState.
		if (isPersistent()) {
			return superState;
		}

		final SavedState myState = new SavedState(superState);
		myState.savedValue = getSelectedValue();
		return myState;
	}
}

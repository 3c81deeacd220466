package cn.elvetro.manga.cache;

import java.util.Comparator;

/**
 * Natural order of names: TextTokenizer splits each name into runs of digits, numerals,
 * punctuation and other text; runs of the same kind that carry a value compare by value ("2" before
 * "10"), other runs by their text, ignoring case.
 */
public class NameComparator implements Comparator {

	public int compareNames(String lhs, String rhs) {
		TextTokenizer left = new TextTokenizer(lhs);
		TextTokenizer right = new TextTokenizer(rhs);
		for (;;) {
			Token a = left.nextToken();
			Token b = right.nextToken();
			if (a == null || b == null) {
				if (a != null)
					return 1;
				if (b != null)
					return -1;
				break;
			}
			int diff;
			if (a.type == b.type && a.type != 0 && a.value != Integer.MIN_VALUE && b.value != Integer.MIN_VALUE) {
				diff = Integer.compare(a.value, b.value);
			} else {
				diff = a.text.compareToIgnoreCase(b.text);
			}
			if (diff != 0)
				return diff;
		}
		return lhs.compareTo(rhs);
	}

	@Override
	public int compare(Object lhs, Object rhs) {
		return compareNames((String) lhs, (String) rhs);
	}

	/** The name without its extension: "12.buka" gives "12". */
	public String baseName(String name) {
		int pos = name.lastIndexOf('.');
		return pos < 0 ? name : name.substring(0, pos);
	}

	public boolean isDigits(String text) {
		if (text == null || text.length() == 0)
			return false;
		for (int i = 0; i < text.length(); ++i) {
			if (text.charAt(i) < '0' || text.charAt(i) > '9')
				return false;
		}
		return true;
	}
}

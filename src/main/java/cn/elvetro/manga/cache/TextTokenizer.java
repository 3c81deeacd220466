/*
 * Splits text into runs of one character class: ASCII digits, latinChars members, punctuationChars
 * members, or anything else. Each run gets a numeric value where its class has one.
 */
package cn.elvetro.manga.cache;

class TextTokenizer {
	public static final char[] punctuationChars = {};
	public static final char[] latinChars = {};

	private int charType(char ch) {
		// digits
		if (ch >= '0' && ch <= '9')
			return 1;

		for (char latin : latinChars)
			if (ch == latin)
				return 2;

		for (char punc : punctuationChars)
			if (ch == punc)
				return 3;

		// everything else
		return 0;
	}

	private int positionOf(char punc) {
		// 上: 0, 中: 1, 其他: 2
		if (punc == '上')
			return 0;

		if (punc == '中')
			return 1;

		return 2;
	}

	private int position = 0;

	private String text = null;

	public TextTokenizer(String value) {
		text = value;
	}

	/**
	 * Each call consumes one run, stepping back one character on a class change so the next call
	 * starts there. For "12abc" it gives "12" with value 12, then "abc" as type 0 with no value,
	 * then null.
	 */
	public Token nextToken() {
		if (text == null || position >= text.length()) {
			return null;
		}

		StringBuffer sb = new StringBuffer();
		int type = -1;
		for (;;) {
			++position;
			if (position > text.length()) {
				break;
			}

			char ch = text.charAt(position - 1);
			int newType = charType(ch);

			if (type == -1) {
				type = newType;
			}
			if (newType != type) {
				--position;
				break;
			}
			sb.append(ch);
		}

		if (sb.length() > 0) {
			Token token = new Token();
			token.text = sb.toString();
			token.type = type;

			// An 8-character cap keeps Integer.parseInt in int range, since the largest 8-digit
			// number is 99999999.
			if (token.text.length() > 8) {
				// too long: mark it as plain text
				token.type = 0;
				return token;
			}
			switch (token.type) {
			case 1:
				// digit
				token.value = Integer.parseInt(token.text);
				break;

			case 2:
				token.value = ChineseNumber.parse(token.text);
				break;

			case 3:
				// punc
				token.value = positionOf(token.text.charAt(0));
				break;
			}
			return token;
		}
		return null;
	}
}

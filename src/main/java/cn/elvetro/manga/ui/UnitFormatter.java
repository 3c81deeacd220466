package cn.elvetro.manga.ui;

/**
 * Chapter ids pack the kind (1 chapter, 2 volume, other one-shot) in the high 16 bits and the
 * number in the low 16.
 */
public class UnitFormatter {

	/**
	 * Reading order of two chapter ids: kind first, then number. Negative when a comes before b,
	 * 0 when equal, positive when a comes after b.
	 */
	public static int compareEncoded(int a, int b) {
		int kindA = (a >> 16) & 0xFFFF;
		int kindB = (b >> 16) & 0xFFFF;
		if (kindA != kindB) {
			return kindA < kindB ? -1 : 1;
		}
		int noA = a & 0xFFFF;
		int noB = b & 0xFFFF;
		return noA < noB ? -1 : (noA == noB ? 0 : 1);
	}

	/**
	 * A chapter (kind 1) or a volume (kind 2) id.
	 */
	public static boolean isVolumeOrChapter(int id) {
		int kind = (id >> 16) & 0xFFFF;
		return kind == 1 || kind == 2;
	}

	/**
	 * "第N话" for a chapter, "第N卷" for a volume, the bare number otherwise.
	 */
	public static String formatUnit(android.content.Context context, int id) {
		int kind = (id >> 16) & 0xFFFF;
		String no = String.valueOf(id & 0xFFFF);
		if (kind == 1) {
			return context.getString(cn.elvetro.wbk.ui.R.string.diNhua, no);
		} else if (kind == 2) {
			return context.getString(cn.elvetro.wbk.ui.R.string.diNjuan, no);
		}
		return no;
	}

	/**
	 * The title when it has one, else the unit from the id; "" for id 0 (no chapter).
	 */
	public static String formatUnitIfEmpty(android.content.Context context, String title, int id) {
		return android.text.TextUtils.isEmpty(title) ? (id == 0 ? "" : formatUnit(context, id)) : title;
	}

	/** The kind of a packed id: its high 16 bits. */
	public static int highWord(int id) {
		return (id >> 16) & 0xFFFF;
	}

	/** The number of a packed id: its low 16 bits. */
	public static int lowWord(int id) {
		return id & 0xFFFF;
	}

	/**
	 * "N话" for a chapter, "N卷" for a volume, the bare number otherwise.
	 */
	public static String formatUnitShort(android.content.Context context, int id) {
		int kind = highWord(id);
		String no = String.valueOf(lowWord(id));
		if (kind == 1) {
			return context.getString(cn.elvetro.wbk.ui.R.string.nHua, no);
		} else if (kind == 2) {
			return context.getString(cn.elvetro.wbk.ui.R.string.nJuan, no);
		}
		return no;
	}

	/**
	 * The unit word alone: "话" for a chapter, "卷" for a volume, "" otherwise.
	 */
	public static String getUnitMenuName(android.content.Context context, int id) {
		int kind = highWord(id);
		if (kind == 1) {
			return context.getString(cn.elvetro.wbk.ui.R.string.huaTips);
		} else if (kind == 2) {
			return context.getString(cn.elvetro.wbk.ui.R.string.juanTips);
		}
		return "";
	}

	/**
	 * The title when it has one, else the short unit from the id.
	 */
	public static String formatUnitShortIfEmpty(android.content.Context context, String title, int id) {
		return android.text.TextUtils.isEmpty(title) ? formatUnitShort(context, id) : title;
	}
}

/*
 * Mutable holder for a comic's listing fields. It also has helpers that derive tag and title from
 * intro and convert the rating between its text and int forms.
 */
package cn.elvetro.manga.logic;

import android.text.TextUtils;

public class ComicDetail {
	public int id;
	public String source;
	public String count;
	public String logo;
	public String status;
	public int sortOrder;
	public String url;
	public String ratingText;
	public String intro;
	public String genre;
	public String cover;
	public int rating;
	public String tag;
	public String title;
	public boolean finished;
	public String updateTime;
	public String lastUp;
	public String category;
	public int viewCount;
	public String author;
	public int rank;
	public String path;

	// splits intro into the text in the first brackets and the intro without brackets
	public void parseTags() {
		String subTitle;
		// Empty or null intro leaves tag and title exactly as they were.
		if (!TextUtils.isEmpty(this.intro)) {
			this.tag = "";
			this.title = "";
			int beginIndex = this.intro.indexOf("[");
			int endIndex = this.intro.indexOf("]", beginIndex + 1);
			// Example: intro "[Hot] Story" gives beginIndex 0 and endIndex 4, so tag is "Hot" and
			// title is "Hot Story"; without a closing bracket, title is the whole intro.
			if (beginIndex == -1 || endIndex == -1) {
				this.title = this.intro;
			} else {
				this.tag = this.intro.substring(beginIndex + 1, endIndex);
				subTitle = this.intro.replaceFirst("\\[", "");
				this.title = subTitle.replaceFirst("\\]", "");
			}
		}
	}

	public void parseRating() {
		if (!TextUtils.isEmpty(this.ratingText)) {
			// Text that is not a plain integer, such as "8.5", makes Integer.valueOf throw
			// NumberFormatException.
			this.rating = Integer.valueOf(ratingText);
		}
	}

	public void formatRating() {
		// Inverse of parseRating; rating 0 becomes "0".
		this.ratingText = Integer.toString(rating);
	}
}

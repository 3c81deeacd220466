/*
 * Orders files by a yyyy-MM-dd date read from the start of each file name, newest first; missing
 * files and names that do not parse sort after all dated ones and count as equal to each other.
 */
package cn.elvetro.manga.logic;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;

public class FileDateComparator implements Comparator {

    public int compareByDate(File a, File b) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        // A null or nonexistent file goes into the same undated group as a name that does not
        // parse.
        String aStr = a == null || !a.exists() ? null : a.getName();
        String bStr = b == null || !b.exists() ? null : b.getName();

        Date aDate = null;
        Date bDate = null;
        if (aStr != null) {
            try {
                aDate = sdf.parse(aStr);
            } catch (ParseException e) {
            }
        }

        if (bStr != null) {
            try {
                bDate = sdf.parse(bStr);
            } catch (ParseException e) {

            }
        }

        if (aDate == null && bDate == null) {
            return 0;
        }

        if (aDate != null && bDate == null) {
            return -1;
        }

        if (aDate == null && bDate != null) {
            return 1;
        }

        // The reversed comparison puts the newest first: a named 2021-03-05 against b named
        // 2021-03-01 gives a negative result, so a sorts first.
        return bDate.compareTo(aDate);
    }

    @Override
    public int compare(Object o1, Object o2) {
        return compareByDate((File) o1, (File) o2);
    }
}

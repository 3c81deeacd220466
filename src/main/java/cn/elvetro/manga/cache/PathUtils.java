/*
 * Helpers for chapter folders: joining paths, listing archive entries sorted by
 * FileNameComparator, and parsing and labelling packed volume values. A packed value holds the
 * kind in the high 16 bits and the number in the low 16. Kind 1 comes from 话 or 回 markers and kind
 * 2 from 卷 or vol markers.
 */
package cn.elvetro.manga.cache;

import android.content.Context;

import cn.elvetro.wbk.ui.R;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PathUtils {
  public static FilenameFilter archiveFilter() {
    return new FilenameFilter() {
      @Override
      public boolean accept(File dir, String filename) {
        // Accepts any subdirectory, plus .buka, .zip and .rar files in any letter case.
        if (new File(String.format("%s/%s", dir, filename)).isDirectory()) {
          return true;
        }
        if (filename.toLowerCase().endsWith(".buka")) {
          return true;
        }
        if (filename.toLowerCase().endsWith(".zip")) {
          return true;
        }
        if (filename.toLowerCase().endsWith(".rar")) {
          return true;
        }
        return false;
      }
    };
  }

  private static String formatVolumeLabel(int value, Context context) {
    int kind = (value >> 16) & 0xFFFF;
    int number = 0xFFFF & value;
    // Kind 1 uses R.string.diNhua and kind 2 R.string.diNjuan; any other kind, including 0, uses
    // R.string.danBenN.
    if (1 == kind) {
      return String.format(context.getString(R.string.diNhua), number);
    }
    if (2 == kind) {
      return String.format(context.getString(R.string.diNjuan), number);
    }
    return String.format(context.getString(R.string.danBenN), number);
  }

  /**
   * A null or empty parent gives the child unchanged. Example: ("a", "b") and ("a/", "b") both
   * give "a/b".
   */
  public static String joinPath(String parent, String child) {
    String path = child;
    if (parent != null) {
      if (parent.length() == 0) {
        return path;
      }
      if (parent.charAt(parent.length() - 1) != '/') {
        path = parent + "/" + child;
      } else {
        path = parent + child;
      }
    }
    return path;
  }

  public static String volumeTitle(String entry, String chapterPath, Context context) {
    int value = parseVolumeNumberIn(entry, chapterPath);
    if (value != 0) {
      return formatVolumeLabel(value, context);
    }
    return entry;
  }

  /**
   * Returns null when the path is not a directory.
   */
  public static String[] listArchives(String path) {
    File dir = new File(path);
    if (!dir.isDirectory()) {
      return null;
    }
    String[] entries = dir.list(archiveFilter());
    Arrays.sort(entries, new FileNameComparator(path));
    return entries;
  }

  public static String ensureTrailingSlash(String path) {
    if (path == null || path.length() == 0) {
      return "";
    }
    if (path.charAt(path.length() - 1) != '/') {
      return path + "/";
    }
    return path;
  }

  /**
   * Returns "" when there is no match.
   */
  public static String firstGroup(String text, String pattern) {
    Matcher matcher = Pattern.compile(pattern).matcher(text);
    if (matcher.find() && matcher.groupCount() >= 1) {
      return matcher.group(1);
    }
    return "";
  }

  public static int parseVolumeNumber(String text) {
    text = text.toLowerCase();
    // Example: "Vol.03" lowercases to "vol.03", captures "3" and gives 131075.
    String part = firstGroup(text, "vol[\\_\\-\\.]{0,1}0*(\\d+)");
    if (!part.equals("")) {
      return Integer.parseInt(part) + 131072;
    }
    part = firstGroup(text, "0*(\\d+)[卷话回]");
    if (!part.equals("")) {
      // The kind depends on whether 卷 appears anywhere in the text, not only after the number.
      // Example: "12话" gives 65548.
      return text.indexOf('卷') >= 0
          ? Integer.parseInt(part) + 131072 : Integer.parseInt(part) + 65536;
    }
    part = firstGroup(text, "([一二三四五六七八九十百千]+)[卷话回]");
    if (!part.equals("")) {
      int value = ChineseNumber.parse(part);
      // ChineseNumber results below zero are skipped, leaving 0.
      if (value >= 0) {
        return text.indexOf('卷') >= 0 ? 131072 + value : 65536 + value;
      }
    }
    return 0;
  }

  /**
   * Tries the comparator's archive-name rule first, then the text patterns.
   */
  public static int parseVolumeNumberIn(String entry, String chapterPath) {
    int value = new FileNameComparator(chapterPath).parseVolume(entry);
    if (value == 0) {
      return parseVolumeNumber(entry);
    }
    return value;
  }
}

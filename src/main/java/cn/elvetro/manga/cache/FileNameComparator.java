/*
 * Sorts archive and folder names in a chapter directory by a packed volume value, with the kind in
 * the high 16 bits and the number in the low bits. Numbered names come before unnumbered ones,
 * which fall back to NameComparator.
 */
package cn.elvetro.manga.cache;

import cn.elvetro.manga.util.FileUtils;

// 文件排序比较器
class FileNameComparator extends NameComparator {
  private String basePath = "";

  public FileNameComparator(String dirPath) {
    this.basePath = PathUtils.ensureTrailingSlash(dirPath);
  }

  // Values carry the kind in the high 16 bits and the number in the low 16 bits.
  private int diffPacked(int value1, int value2) {
    // Higher kind sorts first and lower number first. Example: 0x10005 against 0x20003 gives 65536
    // + 2, so the kind-2 name comes first.
    return (((value2 >> 16) - (value1 >> 16)) * 65536
        + ((0xffff & value1) - (0xffff & value2)));
  }

  @Override
  public int compareNames(String arg0, String arg1) {
    int value1 = parseVolume(arg0);
    if (value1 == 0) {
      value1 = PathUtils.parseVolumeNumber(arg0);
    }
    int value2 = parseVolume(arg1);
    if (value2 == 0) {
      value2 = PathUtils.parseVolumeNumber(arg1);
    }
    if (value1 != 0 && value2 != 0) {
      return diffPacked(value1, value2);
    }
    if (value1 != 0 && value2 == 0) {
      return -1;
    }
    if (value1 == 0 && value2 != 0) {
      return 1;
    }
    return super.compareNames(arg0, arg1);
  }

  /**
   * Accepts a digit-only base name whose value lies in [65536, 262144). The name must also be a
   * folder under basePath holding index2.dat or be exactly "<value>.buka"; for example
   * "65541.buka" gives 65541, anything else gives 0.
   */
  public int parseVolume(String name) {
    String base = baseName(name);
    if (!isDigits(base)) {
      return 0;
    }
    int key;
    try {
      key = Integer.parseInt(base);
    } catch (NumberFormatException e) {
      return 0;
    }
    if (key < 65536 || key >= 65536 * 4) {
      return 0;
    }
    String containerPath = String.format("%s%s/index2.dat", basePath, name);
    if (FileUtils.fileExists(containerPath)
        || name.equals(String.format("%d.buka", key))) {
      return key;
    }
    return 0;
  }

  @Override
  public int compare(Object anObject, Object anotherObject) {
    return compareNames((String) anObject, (String) anotherObject);
  }
}

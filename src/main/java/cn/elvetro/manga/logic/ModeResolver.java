/*
 * Works out which reading mode type to use from a packed pair of types, user preferences, the
 * build flavor and screen size. resolveType prefers the low 16-bit type, redirecting the values 90
 * and 91 to the vertical or horizontal preference, then the high 16-bit type, then the
 * default-mode preference through resolveFromPref, and finally a screen-size default. The fallback
 * helpers supply a value when a preference lookup yields 0. getSizeType separately picks one byte
 * of a pack by screen size class.
 */
package cn.elvetro.manga.logic;

import android.content.Context;
import android.util.DisplayMetrics;

import cn.elvetro.manga.util.DisplayUtil;

public class ModeResolver {

  // Ensure the mode is available on this flavor.
  private static int normalizeType(int type) {
    // On the official flavor type 1 becomes 0; on other flavors 7 and 8 become 0. Every other
    // value passes through.
    if (VersionType.isOfficialVersion()) {
      if (type == 1) {
        type = 0;
      }
    } else {
      if (type == 7 || type == 8) {
        type = 0;
      }
    }
    return type;
  }

  // offset: 1 ~ 4
  private static int extractByteSlot(int combined, int offset) {
    if (offset >= 1 && offset <= 4) {
      // Offset 1 is the lowest byte; e.g. combined 0x04030201 with offset 3 shifts by 16 and
      // yields 3. Offsets outside 1 to 4 give 0.
      return (combined >> ((offset - 1) * 8)) & 0xFF;
    }
    return 0;
  }

  public static int fallbackForMode(Context ctx, int type) {
    // Keeps 3, 5 and 6; every other type, including 0, becomes 9.
    if (type != 0 && (type == 3 || type == 5 || type == 6)) {
      return type;
    }
    return 9;
  }

  public static int fallbackForDevice(Context ctx, int type) {
    // Keeps 2 and 4, plus 7 and 8 on the official flavor or 1 on others; anything else gets the
    // device default below.
    if (type == 0
            || (type != 2 && type != 4
                && (VersionType.isOfficialVersion()
                    ? (type != 7 && type != 8)
                    : type != 1))) {
      if (VersionType.isOfficialVersion()) {
        return 8;
      }
      int largestScreenSide =
          Math.max(DisplayUtil.getScreenWidth(ctx), DisplayUtil.getScreenHeight(ctx));
      if (largestScreenSide >= 800) {
        return 92;
      }
      if (largestScreenSide >= 480) {
        return 1;
      }
      return 1;
    }
    return type;
  }

  private static int resolveFromPref(Context ctx, int defType) {
    String defModePref = SettingsPrefs.getInstance().getDefReadMode(ctx);
    // "2" uses the vertical preference and "3" the horizontal one; any other value yields 0, so
    // resolveType falls through to the screen-size default.
    if (defModePref.equals("2")) {
      int type = getPreferredType(ctx);
      if (type == 0) {
        type = fallbackForMode(ctx, defType);
      }
      return type;
    }
    if (defModePref.equals("3")) {
      int type = getModeType(ctx);
      if (type == 0) {
        type = fallbackForDevice(ctx, defType);
      }
      return type;
    }
    return 0;
  }

  // resolve accurate mode type
  // modePack: high 16 bits and low 16 bits each hold a mode type
  public static int resolveType(int modePack, Context ctx, int defType) {
    int primeType = normalizeType(((modePack >> 16) & 0xFFFF));
    int realType = normalizeType((modePack & 0xFFFF));
    int resolvedType = 0;
    // A non-zero low half wins; the high half then only serves as fallback input and for the remap
    // below.
    if (realType > 0) {
      if (realType == 90) {
        realType = getPreferredType(ctx);
        if (realType == 0) {
          realType = fallbackForMode(ctx, primeType);
        }
      } else if (realType == 91) {
        realType = getModeType(ctx);
        if (realType == 0) {
          realType = fallbackForDevice(ctx, primeType);
        }
      }
      // e.g. modePack 0x00090005 gives high half 9 and low half 5, neither changed by
      // normalizeType, so the result is 9.
      if (primeType == 9) {
        if (realType == 5) {
          realType = 9;
        } else if (realType == 2) {
          realType = 92;
        }
      }
      return realType;
    }
    // Reached only when the low half is 0 after normalization.
    if (primeType > 0) {
      return primeType;
    }
    resolvedType = normalizeType(resolveFromPref(ctx, primeType));
    if (resolvedType > 0) {
      return resolvedType;
    }
    // Last resort: large screens get 9; otherwise the official flavor gets 8, and others get 9
    // from 800 px on the longer side, else 1.
    int largestScreenSide =
        Math.max(DisplayUtil.getScreenWidth(ctx), DisplayUtil.getScreenHeight(ctx));
    if (!DisplayUtil.isLargeScreen(ctx)) {
      if (!VersionType.isOfficialVersion()) {
        if (largestScreenSide >= 800) {
          resolvedType = 9;
        } else if (largestScreenSide >= 480) {
          resolvedType = 1;
        } else {
          resolvedType = 1;
        }
      } else {
        resolvedType = 8;
      }
    } else {
      resolvedType = 9;
    }
    return resolvedType;
  }

  public static int getPreferredType(Context ctx) {
    // Vertical preference 1 gives 3, 2 gives 6, 3 gives 5, anything else 0.
    int mode = 3;
    int vertReadMode = SettingsPrefs.getInstance().getVertReadMode(ctx);
    if (vertReadMode != 1) {
      mode = vertReadMode != 2 ? vertReadMode == 3 ? 5 : 0 : 6;
    }
    return mode;
  }

  // picks the byte of modePack that matches the screen size class
  public static int getSizeType(Context ctx, int modePack) {
    int type = 0;
    // Zero or negative packs give 0; a pack with its top bit set is negative.
    if (modePack > 0) {
      DisplayMetrics dm = DisplayUtil.getDisplayMetrics(ctx);
      int screenWidth = Math.max(dm.widthPixels, dm.heightPixels);
      int slot = 0;
      if (DisplayUtil.isLargeScreen(ctx)) {
        // Slot 4 is the highest byte; smaller screens use slots 3, 2 and 1 for a longer side of at
        // least 800, at least 480, or less pixels.
        slot = 4;
      } else {
        if (screenWidth >= 800) {
          slot = 3;
        } else {
          slot = screenWidth >= 480 ? 2 : 1;
        }
      }
      type = extractByteSlot(modePack, slot);
    }
    return type;
  }

  public static int getModeType(Context ctx) {
    // Official flavor: preference 1 gives 2, 3 gives 7, 4 gives 8. Other flavors: 1 gives 2, 2
    // gives 1. Any other preference gives 0.
    int type = 2;
    int modePref = SettingsPrefs.getInstance().getHorzReadMode(ctx);
    if (VersionType.isOfficialVersion()) {
      if (modePref == 3) {
        type = 7;
      } else if (modePref == 4) {
        type = 8;
      } else {
        if (modePref != 1) {
          type = 0;
        }
      }
    } else if (modePref == 2) {
      type = 1;
    } else {
      if (modePref != 1) {
        type = 0;
      }
    }
    return type;
  }
}

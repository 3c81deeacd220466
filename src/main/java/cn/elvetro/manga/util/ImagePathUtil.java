/*
 * Builds image file paths by appending a size-specific file name to a directory path, choosing the
 * name from screen density, screen width and the heap limit. The two normalize methods lowercase
 * the path and return it as is if it ends in .jpg or .png. Otherwise they call one of the append
 * methods with an empty default. The append methods add a slash only when one is missing.
 */
package cn.elvetro.manga.util;

import android.text.TextUtils;

import cn.elvetro.manga.logic.VersionType;

public class ImagePathUtil {
	
	//针对占内存比较大的图片进行处理
	public static String normalizeImagePath(String path) {
		if(TextUtils.isEmpty(path)) {
			return "";
		} else {
			String pathlower = path.toLowerCase();
		    if(pathlower.endsWith(".jpg") || pathlower.endsWith(".png")) {
		    	return pathlower;
		    } else {
		    	return appendImageNameLowMemory(pathlower, "");
		    }
		}		
	}
	
	public static String appendImageName(String path, String defImgName) {
		if (!TextUtils.isEmpty(path)) {
			String matchImgName = "";
			
			// Official builds switch names at lower densities than other builds: a 320 dpi screen
			// gets 32x.jpg in an official build but 32m.jpg otherwise.
			if (VersionType.isOfficialVersion()) {
				if (DisplayUtil.densityDpi >= 320) {
					matchImgName = "32x.jpg";
				} else if (DisplayUtil.densityDpi >= 240) {
					matchImgName = "32h.jpg";
				} else {
					matchImgName = "32m.jpg";
				}
			} else {
				if (DisplayUtil.densityDpi >= 640) {
					matchImgName = "32x.jpg";
				} else if (DisplayUtil.densityDpi >= 480) {
					matchImgName = "32h.jpg";
				} else {
					matchImgName = "32m.jpg";
				}
			}

			// For example, "covers/12" becomes "covers/12/32x.jpg", while "covers/12/" only gains
			// the file name.
			if(path.endsWith("/")) {
				path += matchImgName;
			}
			else {
				path += "/"+ matchImgName;
			}
		} else {
			path = defImgName;
		}
		return path;
	}
	
	//按屏幕参数补全图片文件名，不检查内存
	public static String normalizeImagePathLowMemory(String path) {
		if(TextUtils.isEmpty(path)) {
			return "";
		} else {
			String pathlower = path.toLowerCase();
		    if(pathlower.endsWith(".jpg") || pathlower.endsWith(".png")) {
		    	return pathlower;
		    } else {
		    	return appendImageName(pathlower, "");
		    }
		}		
	}
	
	public static String appendImageNameLowMemory(String path, String defImgName) {
		if (!TextUtils.isEmpty(path)) {
			String matchImgName = "";
			
			// 128 * 1024 * 1024 is 134217728 bytes; a smaller heap limit always gives 32m.jpg in
			// both branches.
			long maxMemory = Runtime.getRuntime().maxMemory();//最大内存
			if (VersionType.isOfficialVersion()) {
				if (DisplayUtil.densityDpi >= 480
						&& maxMemory >= 128 * 1024 * 1024) {
					matchImgName = "32h.jpg";
				} else {
					matchImgName = "32m.jpg";
				}
			} else {
				if (DisplayUtil.screenWidthPx >= DisplayUtil.tierWidthHd
						&& maxMemory >= 128 * 1024 * 1024) {
					matchImgName = "32h.jpg";
				} else {
					matchImgName = "32m.jpg";
				}
			}

			if(path.endsWith("/")) {
				path += matchImgName;
			}
			else {
				path += "/"+ matchImgName;
			}
		} else {
			path = defImgName;
		}
		return path;
	}	
	
	public static String ensureTrailingSlash(String path)
	{
		// Null or empty input gives "" rather than "/".
		if(TextUtils.isEmpty(path)) {
			return "";
		}
		
		if(!path.endsWith("/")) {
			path = path + "/";
		}
		return path;
	}

	public static String defaultIfEmpty(String path, String def)
	{
		if(TextUtils.isEmpty(path)) {
			return def;
		}
		return path;
	}
}

/*
 * Reads and writes single keys in a java.util.Properties text file at a given path, reopening the
 * file on each call. IO failures do not reach the caller: reads fall back to the given default and
 * writes report false.
 */
package cn.elvetro.manga.logic;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

// 读写属性文件
public class PropertiesFile {
	// 读取属性文件
	public static String readProperty(String filePath, String key,
			String defaultValue) {

		Properties properties = new Properties();

		String value = defaultValue;
		try {
			FileInputStream fip = new FileInputStream(filePath);
			try {
				properties.load(fip); // 将属性文件流装载到Properties对象中
			} finally {
				fip.close(); // 关闭流
			}

			// A missing key, like a missing or unreadable file, yields defaultValue.
			value = properties.getProperty(key, defaultValue);
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
		} catch (Exception e) {
		}
		return value;
	}

	// 写入或替换属性文件
	public static Boolean writeProperty(String filePath, String key, String val) {

		Properties properties = new Properties();

		Boolean ret = false;
		try {

			File file = new File(filePath);
			// An existing file is loaded first so its other keys survive the rewrite; without one,
			// only the new key is written.
			if (file != null && file.exists())// 文件存在
			{
				InputStream in = new FileInputStream(filePath); // 使用Properties类来加载属性文件
				if (in != null) {

					try {
						properties.load(in);
					} finally {
						// 关闭流
						in.close();
					}
				}
			}
			OutputStream out = new FileOutputStream(filePath);
			try {
				properties.setProperty(key, val);
				properties.store(out, null);
			} finally {
				out.close();
			}
			ret = true;
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
		}
		return ret;
	}
}

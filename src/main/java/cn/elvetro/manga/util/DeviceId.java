/*
 * Builds a process-wide device id from the IMEI and the Wi-Fi MAC address, falling back to a
 * random number kept in a file. initDeviceId must run before getDeviceId, which otherwise returns
 * "". The id is the MD5 of whatever identifiers were found, followed by a two-letter code telling
 * which ones.
 */
package cn.elvetro.manga.util;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import cn.elvetro.manga.logic.AppPaths;

import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;

public class DeviceId {
	private static String deviceId = "";
	
	public static String getDeviceId() {
		return deviceId;
	}
	
	public static void initDeviceId(Context context) {

	    WifiManager wifiMgr = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
	    WifiInfo wifiInfo = wifiMgr.getConnectionInfo();

	    String imei = DeviceInfo.getImei();
		// When the Wi-Fi service returns the fixed 02:00:00:00:00:00 value, the MAC is read from
		// the wlan0 interface instead.
		String macAddress = wifiInfo.getMacAddress();  //Mac地址
		if ("02:00:00:00:00:00".equals(macAddress)) {
			macAddress = DeviceId.getWifiMacAddress();
		}
		
		String cacheKey = "";
        // One letter per source: S for an IMEI, M for a MAC, 0 where missing, so "S0" means only
        // the IMEI went into the hash.
        String codetype="";
		if (!TextUtils.isEmpty(imei)) {
            cacheKey += imei;
            codetype += 'S';
        } else {
            codetype+=('0');
        }
		if (!TextUtils.isEmpty(macAddress)) {
            cacheKey += macAddress;
            codetype+=('M');
        } else {
        	codetype+=('0');
        }
		
		// The random id is read, or created, on every call, even when hardware identifiers exist.
		String randomId = getOrCreateRandomId();

		if (!TextUtils.isEmpty(cacheKey)) {
		    deviceId = Md5Util.md5(cacheKey);
		    deviceId += codetype;
        } else if (!TextUtils.isEmpty(randomId)) {
            deviceId += Md5Util.md5(randomId);
            deviceId += codetype;
        }
	}
	
	/** 获取手机的MAC地址 */
	public static String getWifiMacAddress(){
        // Returned unchanged when no wlan0 interface exists or enumeration throws.
        String strMacAddr = "02:00:00:00:00:00";
		try {
			List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
           for (NetworkInterface intf : interfaces) {
               if (intf.getName().equalsIgnoreCase("wlan0")){
            	   byte[] mac = intf.getHardwareAddress();
            	   if (mac == null) {
            		    return "02:00:00:00:00:00";
            	   }
            	   StringBuilder buf = new StringBuilder();
            	   for (byte aMac : mac) {
            		   // Each byte prints as two uppercase hex digits plus a colon; the trailing
            		   // colon is removed below.
            		   buf.append(String.format("%02X:", aMac));
            	   }
            	   if (buf.length() > 0) {
            		   buf.deleteCharAt(buf.length() - 1);
            	   }
            	   strMacAddr = buf.toString();
               }
            }
		} catch (Exception ignored) {

		}
		return strMacAddr;
	}
	
	/**
	 * 读取保存在文件中的随机ID，不存在时生成并保存
	 */
	private static String getOrCreateRandomId() {
        String path = String.format("%s/%s", AppPaths.getElvetroDir(), ".asset");
        String randomId = FileUtils.readFileText(path);
        if (TextUtils.isEmpty(randomId)) {
            // A value in 0..99,999,999, written to the file so later launches reuse it.
            int ran = (int)(Math.random() * 100000000);
            randomId = Integer.toString(ran);
            FileUtils.writeTextFile(path, randomId);
        }
        return randomId;
    }
}

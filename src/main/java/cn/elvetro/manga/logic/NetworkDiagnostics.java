/*
 * Runs device and network checks for a diagnostics report. It builds a text summary of the OS
 * version, model, free external storage and a storage write test. It also checks whether three
 * public sites are reachable and looks up the public IP through a web service. It asks a server
 * for test ids and an image address, which testDownloadService and testImageCopy can download to
 * verify transfers. init must run first, because it creates the DeviceInfo helper and sets the
 * directory used for test files.
 */
package cn.elvetro.manga.logic;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.os.SystemClock;
import android.text.format.Formatter;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import cn.elvetro.manga.md.model.json.KeyValue;
import cn.elvetro.manga.md.model.json.KeyValuePair;
import cn.elvetro.manga.service.ChapterDownloader;
import cn.elvetro.manga.util.HttpDownloader;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

public class NetworkDiagnostics {
	
	/**
	 * The field is static, so the latest init call on any instance sets the context that
	 * getAvailableSpace uses for formatting.
	 */
	private static Context appContext = null;
	private DeviceInfo deviceInfo = null;
	private String testDirectory = "";
	
	class IpLookupResponse {
		
		private String raw = null;
		
		private String ip = null;
		private String addr = null;
		private String location = null;
		
		public String getIp(){
			return ip;
		}
		
		public void setRaw(String raw){
			this.raw = raw;
		}
		
		public String getLocation(){
			return location;
		}
		
		public String getAddress(){
			return addr;
		}
		
		/**
		 * All three fields stay null when raw is null or cannot be parsed. location is the city
		 * followed directly by the region, with no separator.
		 */
		public void parse(){
			
			if(null != raw){
				try { 
					
					// cut the JSON object out of the script wrapper around it
					String infoString = raw.substring(raw.indexOf("ip") - 2, raw.lastIndexOf("}") - 2);
					JSONObject json = new JSONObject(infoString);
					ip = json.getString("ip");
					addr = json.getString("addr");
					location = json.getString("city") + json.getString("region");
					
				} catch (JSONException e) {
					
					ThrowableExtension.printStackTrace(e);
				}
			}
		}
	}
	
	/**
	 * The fields start as empty strings, but fetchIpInfo may set them to null when the lookup body
	 * cannot be parsed.
	 */
	public class IpInfo{
		
		public String ip = "";
		public String isp = "";
		public String region = "";
		
		@Override
		public String toString(){
			
			StringBuffer text = new StringBuffer();
			text.append("IP：" + ip);
			text.append("\n地区：" + region);
			text.append("\n运营商：" + isp);
			
			return text.toString();
		}
	}
	
	public class TestIndexResult {
		public int status = 2; //0:success,1:invalid response,2:initial value
		public int testIndexMid = 0;
		public int testIndexCid = 0;
		public String testImage = "";
	}
	
	/**
	 * A missing file is ignored, and the result of delete is not checked.
	 */
	private void deleteFile(String fullFileName){
		File file = new File(fullFileName);
		if (file.exists())
			file.delete();
	}

	class DeviceInfo {

		private StringBuffer report = null;
		
		/**
		 * Writes test.txt under testDirectory and then deletes it. Returns false when storage is
		 * not mounted or any step throws, and in that case the file is removed when possible.
		 */
		private boolean testSdCardWrite(){
			boolean rc = false;
			
			// Without mounted external storage, the method returns false and never touches the
			// file system.
			if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
				
				File file = null;
				FileOutputStream fos = null;
				
				try {
					file = new File(testDirectory + "/test.txt");
					if (!file.exists()) file.createNewFile();
				
					fos = new FileOutputStream(file);
					
					byte[] buffer = "Hello, Yomiko!".getBytes();
					fos.write(buffer);
					fos.close();
					
				} catch (Exception e) {
					ThrowableExtension.printStackTrace(e);
					if (fos != null) try { fos.close(); } catch (Exception ignored) { }
					if (file != null && file.exists()) file.delete();
					return rc;
				}
				
				if(file.exists()) file.delete();
				rc = true;
			}
			
			return rc;
		}
		
		private String getModel(){
			return Build.MODEL;
		}
		
		private String getOsVersion(){
			return Build.VERSION.RELEASE;
		}
		
		@SuppressLint("NewApi")
		private String getAvailableSpace(){

            // The block counts are widened to long before they are multiplied, so large volumes do
            // not overflow. For example, 4096-byte blocks times 1,000,000 free blocks gives
            // 4,096,000,000 bytes, which Formatter turns into a short readable size.
            StatFs statFs = new StatFs(Environment.getExternalStorageDirectory().getPath());
            long availableBlocks = statFs.getAvailableBlocks();
            long blockSize = statFs.getBlockSize();
			return Formatter.formatFileSize(appContext, blockSize * availableBlocks);
		}
		
		/**
		 * Each call rebuilds the report from scratch and reruns the write test, so every call
		 * creates and deletes a file under testDirectory.
		 */
		public String buildReport(){
			
			report = new StringBuffer();
			report.append("安卓版本：" + getOsVersion());
			report.append("\n设备型号：" + getModel());
			report.append("\nSD卡剩余空间：" + getAvailableSpace());
			report.append("\n" + (testSdCardWrite() ? "SD卡写入测试成功！" : "SD卡写入测试失败！"));

			return report.toString();
		}
	}
	
    /**
     * init must be called first, because deviceInfo is null until then.
     */
    public String getDeviceInfo() {
    	return deviceInfo.buildReport();
    }
    
    public void init(final Context appContext){
    	
    	NetworkDiagnostics.appContext = appContext;
    	
    	deviceInfo = new DeviceInfo();
    	testDirectory = AppPaths.getElvetroDir();
    }
    
	/**
	 * downloadWithRetry signals success with 0. The downloaded file is removed only in that case.
	 */
	public boolean testDownloadService(int testIndexMid, int testIndexCid) {
		
		boolean rc = true;
		
		//download test file...
		String fullTestFileName = AppPaths.getCacheDirByIds(testIndexMid, testIndexCid, 1) + "test_index2.dat";
		rc = ChapterDownloader.downloadWithRetry(testIndexMid, testIndexCid, fullTestFileName, 1) == 0;
		if (rc){
			deleteFile(fullTestFileName);
		}

		return rc;
	}
	
	public boolean testImageCopy(String imgUrl) {
		
		// The elapsed-realtime prefix gives each call a time-based file name. The file is deleted
		// whatever the download result.
		String fullTestFileName = testDirectory + "/" + SystemClock.elapsedRealtime() + "_yomiko_test_pic.data";

		//download...
		int rc = HttpDownloader.download(imgUrl, fullTestFileName, false);
	
		deleteFile(fullTestFileName);
		
		return rc == 0;
	}
	
	/**
	 * Like getDeviceInfo, this depends on init having created deviceInfo and set testDirectory.
	 */
	public boolean canWriteSdCard(){
		return deviceInfo.testSdCardWrite();
	}
	
	public String getLocation() {
		
		// Returns null without a network, else the network's name.
		if(NetworkState.getInstance().getNetworkType() == NetworkState.NETWORK_NONE) return null;
		
		String loc = NetworkState.getInstance().getNetworkStatusText();
		// An empty network name is replaced by a fixed placeholder label.
		if(loc.equals("")) loc = "未知";
		
		return loc;
	}
	
	/**
	 * Returns null when the request has an error or the status is not 200. Otherwise it returns an
	 * IpInfo whose fields may be null, and isp receives the service's addr value. The catch around
	 * parse matters: a body without "ip" makes indexOf return -1, so substring throws an exception
	 * that parse's own JSONException handler does not catch.
	 */
	public IpInfo fetchIpInfo(){
		IpInfo ipInfo = null;
		
		String url = AppPaths.onLocal("http://whois.pconline.com.cn/ipJson.jsp");
		HttpResponse httpResponse = HttpHelper.get(url);
		
		if(httpResponse.statusCode == HttpURLConnection.HTTP_OK && !httpResponse.hasError){
			String response = httpResponse.body;
			IpLookupResponse lookupResponse = new IpLookupResponse();
			lookupResponse.setRaw(response);
			try{
				lookupResponse.parse();
			}catch(Exception e){
				ThrowableExtension.printStackTrace(e);
			}
			
			ipInfo = new IpInfo();
			ipInfo.ip = lookupResponse.getIp();
			ipInfo.isp = lookupResponse.getAddress();
			ipInfo.region = lookupResponse.getLocation();
		}
		
		return ipInfo;
	}
	
	/**
	 * Counts the sites that answer 200 without an error. It returns true only when at least two of
	 * the three respond. The requests are made one after another on the calling thread.
	 */
	public boolean isNetworkOnline() {
		
		String[] sites = new String[]{
				"http://www.baidu.com",
				"http://www.qq.com",
				"http://www.sina.com.cn"};
		
		int availableCount = 0;
		for(int i = 0; i < sites.length; ++i){
			String site = sites[i];
			
			HttpResponse httpResponse = HttpHelper.get(AppPaths.onLocal(site));
			if(httpResponse.statusCode == HttpURLConnection.HTTP_OK && !httpResponse.hasError) availableCount++;
		}
		
		return availableCount > 1;
	}
	
	/**
	 * Has three outcomes. It returns null when the HTTP call fails or "ret" is missing or
	 * non-zero. It returns status 0 with the ids and image read from the body, where missing keys
	 * default to 0 or "". It returns status 1 when the body is not valid JSON or a key that is
	 * present has an unusable type.
	 */
	public TestIndexResult fetchTestIndex(){
		
		TestIndexResult testIndexResult = null;
		
		String url = AppPaths.onLocal("http://cs.yomiko.example:8000/request.php?t=1416991130&u=0");
		
		List<KeyValue> values = new ArrayList<>();
		values.add(new KeyValuePair("c", "test"));
		values.add(new KeyValuePair("chn", "test"));
		values.add(new KeyValuePair("cv", "0"));
		values.add(new KeyValuePair("p", "android"));
		values.add(new KeyValuePair("v", "7"));
		values.add(new KeyValuePair("i", "{\"f\": \"func_cs_test\"}"));
		
		HttpResponse httpResponse = HttpHelper.post(url, values);
		if(httpResponse.statusCode == HttpURLConnection.HTTP_OK && !httpResponse.hasError){
			
			try{
				
				JSONObject json = new JSONObject(httpResponse.body);
				
				if(json.has("ret") && json.getInt("ret") == 0){
					
					testIndexResult = new TestIndexResult();
					testIndexResult.status = 0;
					testIndexResult.testIndexMid = json.has("test_index_mid") ? json.getInt("test_index_mid") : 0;
					testIndexResult.testIndexCid = json.has("test_index_cid") ? json.getInt("test_index_cid") : 0;
					testIndexResult.testImage = json.has("test_img") ? json.getString("test_img") : "";
					
				}
			} catch (JSONException e) {
				
				testIndexResult = new TestIndexResult();
				testIndexResult.status = 1;
			}
		}
		
		return testIndexResult;
	}
}

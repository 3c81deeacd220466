/*
 * Holds device adaptation settings in one eagerly created instance. init reads a JSON asset and
 * takes a read mode for this device from its "readmode" object, keyed by Build.MODEL. It also
 * records the external storage directory and initializes StoragePathFinder. getDefaultPath uses
 * the context that init stores, so init must run first.
 */
package cn.elvetro.manga.logic;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

import cn.elvetro.manga.utils.EnvUtils;
import cn.elvetro.manga.util.ExternalStorageUtils;
import cn.elvetro.manga.util.StoragePathFinder;

public class AdapterConfig {
	private static AdapterConfig instance = new AdapterConfig();
	
	private Context mContext;
	private int readMode;
	private String storagePath;

	private AdapterConfig() {
		// Defaults kept when init is never called or the asset has no entry for this model: read
		// mode 0 and an empty path.
		readMode = 0;
		storagePath = "";
	}

	public static AdapterConfig getInstance() {
		return instance;
	}

	public void init(Context context) {
		mContext = context;
		String model = Build.MODEL;
		if (context != null) {
			// get data
			String sAssetConfig = "";
			try {
				InputStream input = context.getAssets().open("data_adapter.dat");
				if (input != null) {
					int size = input.available();
					byte[] buffer = new byte[size];
					// Reads the whole asset in one call sized by available(). If opening fails,
					// the string stays empty, the JSON parse throws, and readMode stays unchanged.
					input.read(buffer);
					sAssetConfig = new String(buffer, "UTF-8");
					input.close();
				}
			} catch (IOException e) {
				ThrowableExtension.printStackTrace(e);
			}
			
			// parse config
			try {
				JSONObject tmpJSONObject = new JSONObject(sAssetConfig);
				
				// propName: readmode
				tmpJSONObject = tmpJSONObject.getJSONObject("readmode");
				// A model missing from the map keeps the current read mode, which is 0 on a first
				// init.
				if (tmpJSONObject.has(model)) {
					readMode = tmpJSONObject.getInt(model);
				}
			} catch (JSONException e) {
				ThrowableExtension.printStackTrace(e);
			}
			
			storagePath = Environment.getExternalStorageDirectory().getAbsolutePath();
			
			// init storage path finder
			StoragePathFinder.getInstance().init(mContext);
		}
	}
	
	public String getDefaultPath() {
		if (EnvUtils.useExternalSdPath()) {
			String path = ExternalStorageUtils.getSecondaryStoragePath(mContext);
			// A null or empty secondary path falls through to the finder's path.
			if (!TextUtils.isEmpty(path)) {
				return path;
			}
		}
		return StoragePathFinder.getInstance().getStoragePath();
	}
}

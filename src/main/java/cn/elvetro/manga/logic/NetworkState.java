/*
 * Holds one process-wide network level, read from ConnectivityManager by init and, after start, on
 * every connectivity broadcast. init must come first, because it stores the context that start
 * needs; without it start does nothing. readLevel maps the active network to a level, mobileLevel
 * sorts mobile subtypes into 2G, 3G or 4G, and getNetworkStatusText turns the level into a display
 * label.
 */
package cn.elvetro.manga.logic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

/**
 * The network state of the app, kept up to date from connectivity broadcasts once started. The
 * level grows with the connection's speed: 0 none, 1 an unknown mobile network, 2 2G, 3 3G,
 * 4 4G, 5 another fixed network, 6 Wi-Fi.
 */
public class NetworkState {
	public static final int NETWORK_NONE = 0;
	public static final int NETWORK_MOBILE = 1;
	public static final int NETWORK_2G = 2;
	public static final int NETWORK_3G = 3;
	public static final int NETWORK_4G = 4;
	public static final int NETWORK_OTHER = 5;
	public static final int NETWORK_WIFI = 6;

	private static final NetworkState instance = new NetworkState();

	private Context context;
	/**
	 * volatile because the receiver writes it while other threads may read it through
	 * getNetworkType.
	 */
	private volatile int level = NETWORK_NONE;
	private BroadcastReceiver receiver;

	public static NetworkState getInstance() {
		return instance;
	}

	private NetworkState() {
	}

	public void init(Context context) {
		// The application context outlives any activity, so the receiver registered on it stays
		// valid for the whole process.
		this.context = context.getApplicationContext();
		refreshState(this.context);
	}

	/**
	 * Follows connectivity changes from now on. Calling it again does nothing.
	 */
	public synchronized void start() {
		// Registers nothing before init and never registers a second receiver; synchronized stops
		// two concurrent callers from both passing this check.
		if (context == null || receiver != null) {
			return;
		}
		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context ctx, Intent intent) {
				refreshState(ctx);
			}
		};
		context.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	public void refreshState(Context ctx) {
		level = readLevel(ctx);
	}

	private static int readLevel(Context ctx) {
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null) {
			return NETWORK_NONE;
		}
		NetworkInfo info = cm.getActiveNetworkInfo();
		// No active network, or one that is still connecting, counts as none.
		if (info == null || !info.isConnected()) {
			return NETWORK_NONE;
		}
		switch (info.getType()) {
		case ConnectivityManager.TYPE_WIFI:
			return NETWORK_WIFI;
		case ConnectivityManager.TYPE_MOBILE:
			return mobileLevel(info.getSubtype());
		default:
			// Any other connected type, for example Ethernet, gives 5.
			return NETWORK_OTHER;
		}
	}

	private static int mobileLevel(int subtype) {
		switch (subtype) {
		case TelephonyManager.NETWORK_TYPE_GPRS:
		case TelephonyManager.NETWORK_TYPE_EDGE:
		case TelephonyManager.NETWORK_TYPE_CDMA:
		case TelephonyManager.NETWORK_TYPE_1xRTT:
		case TelephonyManager.NETWORK_TYPE_IDEN:
			return NETWORK_2G;
		case TelephonyManager.NETWORK_TYPE_UMTS:
		case TelephonyManager.NETWORK_TYPE_EVDO_0:
		case TelephonyManager.NETWORK_TYPE_EVDO_A:
		case TelephonyManager.NETWORK_TYPE_HSDPA:
		case TelephonyManager.NETWORK_TYPE_HSUPA:
		case TelephonyManager.NETWORK_TYPE_HSPA:
		case TelephonyManager.NETWORK_TYPE_EVDO_B:
		case TelephonyManager.NETWORK_TYPE_EHRPD:
		case TelephonyManager.NETWORK_TYPE_HSPAP:
			return NETWORK_3G;
		case TelephonyManager.NETWORK_TYPE_LTE:
			return NETWORK_4G;
		default:
			// Subtypes not listed, including NETWORK_TYPE_UNKNOWN and any newer than LTE, fall
			// back to 1.
			return NETWORK_MOBILE;
		}
	}

	public int getNetworkType() {
		return level;
	}

	/**
	 * Returns a Chinese label for each level; level 1 and any unexpected value both get the
	 * generic mobile-network label.
	 */
	public String getNetworkStatusText() {
		switch (level) {
		case NETWORK_NONE:
			return "无网络";
		case NETWORK_2G:
			return "2G";
		case NETWORK_3G:
			return "3G";
		case NETWORK_4G:
			return "4G";
		case NETWORK_WIFI:
			return "WIFI";
		case NETWORK_OTHER:
			return "有线网络";
		default:
			return "移动网络";
		}
	}
}

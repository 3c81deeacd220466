/*
 * Provides a static facade whose every method resolves com.chinaMobile.MobileAgent_ by name at
 * call time, looks up the declared method with the same name and exact parameter types, and
 * invokes it statically with the caller's own arguments. The wrappers pass on only those arguments
 * and read none of this class's fields, so no state flows from here to the target. A failed class
 * or method lookup, and any access or argument error, is printed and the call carries on;
 * exceptions raised inside the target come back wrapped in InvocationTargetException and propagate
 * to the caller. Value-returning wrappers keep a local result at null until invoke succeeds.
 * Nothing is cached between calls, and only uploadList takes a lock.
 */
package com.chinaMobile;

import android.content.Context;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.json.JSONObject;

/**
 * Forwards every call to the same-named static method of
 * com.chinaMobile.MobileAgent_, looked up by reflection.
 */
public class MobileAgent {
	/**
	 * Being non-final, this is not a compile-time constant, so the FILE_* names built from it are
	 * computed during class initialization, in declaration order, rather than inlined where they
	 * are used.
	 */
	private static String PREFIX_LX_D = "jf" + "d";
	/**
	 * Log tag strings; the wrappers below log their lookup failures under the literal tag "sec"
	 * instead of any of these.
	 */
	private static final String TAGAPI = "MobileAgentAPI";
	@SuppressWarnings("unused")
	private static final String TAGRUN = "MobileAgentRun";
	private static final String TAG = "MobileAgent";
	private static final int MAXSIZE = 10000;
	private static final int MAX_LENGTH = 2000;
	private static final int TIME_SLEEP = (0);

	private static final String KEY_SHARE_UPLOADPOPINDEX = "uploadpopindex";
	private static final String KEY_SHARE_UPLOADPOPCOUNT = "uploadcount";
	private static final String KEY_SHARE_MONTH_SYS = "sysmonth";
	private static final String KEY_SHARE_DAY_SYS = "sysday";
	private static final String KEY_SHARE_MONTH_EVENT = "eventmonth";
	private static final String KEY_SHARE_DAY_EVENT = "eventday";
	private static final String KEY_SHARE_MONTH_ACTION = "actionmonth";
	private static final String KEY_SHARE_DAY_ACTION = "actionday";
	private static final String KEY_SHARE_IS_FIRST = "is_first_run";// 是否为第一次运行
	private static final String KEY_SHARE_UPDATEDELAY = "updatedelay";
	private static final String KEY_SHARE_UPDATEONLYONWIFI = "updateonlyonwifi";
	private static final String KEY_SHARE_UPLOADTYPE = "send_policy";
	private static final String KEY_SHARE_UPLOADLIST = "uploadList";
	private static final String KEY_SHARE_MD5 = "md5";
	private static final String KEY_SHARE_EVENTLOGS = "eventlogs";

	/**
	 * Three distinct upload-type codes; the uploadType field below starts at 1, the same value as
	 * KV_UPTYPE_IMMEDIATE.
	 */
	private static final int KV_UPTYPE_IMMEDIATE = 1;
	private static final int KV_UPTYPE_BEGIN = 2;
	private static final int KV_UPTYPE_ONCE = 3;

	/**
	 * Result codes with distinct values 1 to 3, so a single int can tell success apart from either
	 * failure kind.
	 */
	private static final int CODE_SUCCESS = 1;
	private static final int CODE_NETFAILURE = 2;
	private static final int CODE_IOFAILURE = 3;
	/**
	 * Evaluates to 30 * 1000 = 30000; the parentheses have no effect on the value.
	 */
	private static final int TIMEOUT = (30 * 1000);

	/**
	 * Log-type codes numbered 1 to 5 with no gaps or repeats; recordDate further down takes an int
	 * typeLoad and forwards it unchanged.
	 */
	private static final int TYPE_SYSLOG = 1;
	private static final int TYPE_EVENTLOG = 2;
	private static final int TYPE_ACTLOG = 3;
	private static final int TYPE_ERRLOG = 4;
	private static final int TYPE_EVENTSPLOG = 5;

	private static final boolean IS_LXAPKMD5 = true;
	/**
	 * The literal ends with a space, so any exact comparison against this id must include that
	 * trailing space.
	 */
	private static final String EVENTID_LXAPKMD5 = "#apk_security_check ";

	/**
	 * Each name joins a three-letter prefix to PREFIX_LX_D, e.g. "act" + "jfd" gives "actjfd";
	 * changing PREFIX_LX_D changes all five names together.
	 */
	private static final String FILE_ACTION_LOG = "act" + PREFIX_LX_D;
	private static final String FILE_EVENT_LOG = "evn" + PREFIX_LX_D;
	private static final String FILE_EVENTSP_LOG = "esp" + PREFIX_LX_D;
	private static final String FILE_ERR_LOG = "err" + PREFIX_LX_D;
	private static final String FILE_SYS_LOG = "sys" + PREFIX_LX_D;

	private static final int MAXTASK = 30000;
	public static final String SDK_VERSION = "3.2.1.5";
	/**
	 * Public and mutable, so any caller can flip it at runtime; it starts as true.
	 */
	public static boolean isDebug = true;
	private static int isAllow = 2;
	private static boolean autoListenCrash = true;
	private static boolean UpdateOnlyWifi = false;
	private static boolean beginning = true;
	/**
	 * Starts at 1, matching KV_UPTYPE_IMMEDIATE.
	 */
	private static int uploadType = 1;
	private static int updateDelay = 0;
	/**
	 * Protected, so it is visible to this package and to subclasses; a two-character separator
	 * string.
	 */
	protected static final String SPLITE_CHAR = "@@";
	/**
	 * Mutable static session fields start empty or zero: an empty activity name, time 0 and an
	 * empty sid.
	 */
	private static String lastActivity = "";
	private static long lastTime = 0;
	private static String sid = "";
	/**
	 * Three separate Object instances, so synchronizing on one never blocks a thread holding
	 * another.
	 */
	private static Object lockList = new Object();
	private static Object lockEven = new Object();
	private static Object lockEvenSp = new Object();
	/**
	 * The only instance field; every method here is static, so none of them reads or sets it.
	 */
	TelephonyManager Tel;
	/**
	 * Both flags start false and no wrapper here changes them.
	 */
	private static boolean isInit = false;
	private static boolean isInitJoin = false;

	/**
	 * Public status strings; listenUser forwards its status argument untouched, so whatever string
	 * a caller passes reaches the target as is.
	 */
	public static final String USER_STATUS_REGIST = "regist";
	public static final String USER_STATUS_START = "start";
	public static final String USER_STATUS_LOGIN = "login";
	public static final String USER_STATUS_ACTIVATE = "activate";
	public static final String USER_STATUS_CUSTOM = "custom";

	/**
	 * Returns the JSONObject produced by MobileAgent_.createMessage(Context); o starts as null and
	 * is assigned only when invoke succeeds, so an access or argument error yields null.
	 */
	protected static JSONObject createMessage(Context context)
			throws InvocationTargetException {
		Class<?> c = null;
		try {
			// Class.forName uses this class's loader and initializes MobileAgent_ on first use, so
			// its static initializers run during the first wrapper call; later calls get the
			// already loaded class.
			c = Class
					.forName("com.chinaMobile.MobileAgent_");
		} catch (ClassNotFoundException e) {
			// A lookup failure is only printed here; control continues to the method lookup below.
			ThrowableExtension.printStackTrace(e);
		}
		Method m = null;
		try {
			// getDeclaredMethod matches the name and the exact parameter types, and sees methods
			// declared in MobileAgent_ itself, including non-public ones but not inherited ones.
			m = c.getDeclaredMethod("createMessage",
					new Class[] { Context.class });
		} catch (NoSuchMethodException e) {
			ThrowableExtension.printStackTrace(e);
		}
		JSONObject o = null;
		try {
			if (m == null) {
				// The "sec" tag and the method name in the message are what identify a failed
				// lookup in the log.
				Log.e("sec", "createMessage is null");
			}
			// Method.invoke ignores its receiver for a static method, so passing the Class object
			// does not matter; the cast requires the target to return a JSONObject or null,
			// otherwise a ClassCastException is thrown.
			o = (JSONObject) m.invoke(c, new Object[] { context });
		} catch (IllegalAccessException e) {
			// An IllegalAccessException, for example when the target is private, is printed and
			// not rethrown, leaving o at its initial null.
			ThrowableExtension.printStackTrace(e);
		} catch (IllegalArgumentException e) {
			ThrowableExtension.printStackTrace(e);
		}
		return o;
	}

	/**
	 * Returns whatever SharedPreferences the target hands back; which store it opens is decided in
	 * MobileAgent_, not here, and the cast requires a SharedPreferences or null.
	 */
	protected static SharedPreferences getEventSharedPreferences(
			Context context) throws InvocationTargetException {
		Class<?> c = null;
		try {
			c = Class
					.forName("com.chinaMobile.MobileAgent_");
		} catch (ClassNotFoundException e) {
			ThrowableExtension.printStackTrace(e);
		}
		Method m = null;
		try {
			m = c.getDeclaredMethod(
					"getEventSharedPreferences",
					new Class[] { Context.class });
		} catch (NoSuchMethodException e) {
			ThrowableExtension.printStackTrace(e);
		}
		SharedPreferences o = null;
		try {
			if (m == null) {
				Log.e("sec", "getEventSharedPreferences is null");
			}
			o = (SharedPreferences) m.invoke(c, new Object[] { context });
		} catch (IllegalAccessException e) {
			ThrowableExtension.printStackTrace(e);
		} catch (IllegalArgumentException e) {
			ThrowableExtension.printStackTrace(e);
		}
		return o;
	}

	/**
	 * Same flow as getEventSharedPreferences but bound by the distinct name
	 * getEventSpSharedPreferences; since lookup is by string, the name must match the target's
	 * declaration character for character.
	 */
	protected static SharedPreferences getEventSpSharedPreferences(
			Context context) throws InvocationTargetException {
		Class<?> c = null;
		try {
			c = Class
					.forName("com.chinaMobile.MobileAgent_");
		} catch (ClassNotFoundException e) {
			ThrowableExtension.printStackTrace(e);
		}
		Method m = null;
		try {
			m = c.getDeclaredMethod("getEventSpSharedPreferences", new Class[] { Context.class });
		} catch (NoSuchMethodException e) {
			ThrowableExtension.printStackTrace(e);
		}
		SharedPreferences o = null;
		try {
			if (m == null) {
				Log.e("sec", "getEventSpSharedPreferences is null");
			}
			o = (SharedPreferences) m.invoke(c, new Object[] { context });
		} catch (IllegalAccessException e) {
			ThrowableExtension.printStackTrace(e);
		} catch (IllegalArgumentException e) {
			ThrowableExtension.printStackTrace(e);
		}
		return o;
	}

	/**
	 * Note the spelling "Share" rather than "Shared" in this name; the lookup string below must
	 * keep exactly the spelling the target declares.
	 */
	protected static SharedPreferences getUploadListSharePreferences(
			Context context) throws InvocationTargetException {
		Class<?> c = null;
		try {
			c = Class
					.forName("com.chinaMobile.MobileAgent_");
		} catch (ClassNotFoundException e) {
			ThrowableExtension.printStackTrace(e);
		}
		Method m = null;
		try {
			m = c.getDeclaredMethod("getUploadListSharePreferences", new Class[] { Context.class });
		} catch (NoSuchMethodException e) {
			ThrowableExtension.printStackTrace(e);
		}
		SharedPreferences o = null;
		try {
			if (m == null) {
				Log.e("sec", "getUploadListSharePreferences is null");
			}
			o = (SharedPreferences) m.invoke(c, new Object[] { context });
		} catch (IllegalAccessException e) {
			ThrowableExtension.printStackTrace(e);
		} catch (IllegalArgumentException e) {
			ThrowableExtension.printStackTrace(e);
		}
		return o;
	}

	/**
	 * The lookup uses int.class, not Integer.class, so the target must declare a primitive int
	 * parameter; the (int) cast autoboxes typeLogin into the Object array and invoke unboxes it
	 * again.
	 */
	protected static boolean isOnce(Context context, int typeLogin)
			throws InvocationTargetException {
		Class<?> c = null;
		try {
			c = Class
					.forName("com.chinaMobile.MobileAgent_");
		} catch (ClassNotFoundException e) {
			ThrowableExtension.printStackTrace(e);
		}
		Method m = null;
		try {
			m = c.getDeclaredMethod(
					"isOnce", new Class[] {
							Context.class, int.class });
		} catch (NoSuchMethodException e) {
			ThrowableExtension.printStackTrace(e);
		}
		Boolean o = null;
		try {
			if (m == null) {
				Log.e("sec", "openFeedbackDialog is null");
			}
			// invoke boxes a boolean result into a Boolean, which this cast accepts; the return
			// statement then unboxes it to the primitive boolean the signature promises.
			o = (Boolean) m
					.invoke(c, new Object[] { context, (int) typeLogin });
		} catch (IllegalAccessException e) {
			ThrowableExtension.printStackTrace(e);
		} catch (IllegalArgumentException e) {
			ThrowableExtension.printStackTrace(e);
		}
		return o;
	}

	/**
	 * Asks the target whether eventLabel should be recorded; the (String) cast on an argument that
	 * is already a String changes nothing, and a null label is passed on as null.
	 */
	protected static boolean isRecordEvent(Context context, String eventLabel)
			throws InvocationTargetException {
		Class<?> c = null;
		try {
			c = Class
					.forName("com.chinaMobile.MobileAgent_");
		} catch (ClassNotFoundException e) {
			ThrowableExtension.printStackTrace(e);
		}
		Method m = null;
		try {
			m = c.getDeclaredMethod("isRecordEvent",
					new Class[] { Context.class, String.class });
		} catch (NoSuchMethodException e) {
			ThrowableExtension.printStackTrace(e);
		}
		Boolean o = null;
		try {
			if (m == null) {
				Log.e("sec", "isRecordEvent is null");
			}
			o = (Boolean) m.invoke(c,
					new Object[] { context, (String) eventLabel });
		} catch (IllegalAccessException e) {
			ThrowableExtension.printStackTrace(e);
		} catch (IllegalArgumentException e) {
			ThrowableExtension.printStackTrace(e);
		}
		return o;
	}

	/**
	 * Public entry point; the two strings are forwarded in the order name then value, matching the
	 * parameter array, and any result of the target is discarded.
	 */
	public static void joinDu(Context context, String name,
			String value) throws InvocationTargetException {
		Class<?> c = null;
		try {
			c = Class
					.forName("com.chinaMobile.MobileAgent_");
		} catch (ClassNotFoundException e) {
			ThrowableExtension.printStackTrace(e);
		}
		Method m = null;
		try {
			m = c.getDeclaredMethod("joinDu", new Class[] {
					Context.class, String.class, String.class });
		} catch (NoSuchMethodException e) {
			ThrowableExtension.printStackTrace(e);
		}
		try {
			if (m == null) {
				Log.e("sec", "joinDu is null");
			}
			m.invoke(c,
					new Object[] { context, (String) name,
							(String) value });
		} catch (IllegalAccessException e) {
			ThrowableExtension.printStackTrace(e);
		} catch (IllegalArgumentException e) {
			ThrowableExtension.printStackTrace(e);
		}
	}

	/**
	 * Public; forwards only the Context, so crash-listening behaviour lives entirely in
	 * MobileAgent_.listenCrash.
	 */
	public static void listenCrash(Context context)
			throws InvocationTargetException {
		Class<?> c = null;
		try {
			c = Class
					.forName("com.chinaMobile.MobileAgent_");
		} catch (ClassNotFoundException e) {
			ThrowableExtension.printStackTrace(e);
		}
		Method m = null;
		try {
			m = c.getDeclaredMethod("listenCrash",
					new Class[] { Context.class });
		} catch (NoSuchMethodException e) {
			ThrowableExtension.printStackTrace(e);
		}
		try {
			if (m == null) {
				Log.e("sec", "listenCrash is null");
			}
			m.invoke(c, new Object[] { context });
		} catch (IllegalAccessException e) {
			ThrowableExtension.printStackTrace(e);
		} catch (IllegalArgumentException e) {
			ThrowableExtension.printStackTrace(e);
		}
	}

	/**
	 * Forwards uid and status in that order; swapping them in the Object array would not fail the
	 * lookup, since both are String, but would hand the target the wrong values.
	 */
	public static void listenUser(Context context, String uid, String status)
			throws InvocationTargetException {
		Class<?> c = null;
		try {
			c = Class
					.forName("com.chinaMobile.MobileAgent_");
		} catch (ClassNotFoundException e) {
			ThrowableExtension.printStackTrace(e);
		}
		Method m = null;
		try {
			m = c.getDeclaredMethod("listenUser",
					new Class[] { Context.class, String.class, String.class });
		} catch (NoSuchMethodException e) {
			ThrowableExtension.printStackTrace(e);
		}
		try {
			if (m == null) {
				Log.e("sec", "listenUser is null");
			}
			m.invoke(c, new Object[] { context, (String) uid, (String) status });
		} catch (IllegalAccessException e) {
			ThrowableExtension.printStackTrace(e);
		} catch (IllegalArgumentException e) {
			ThrowableExtension.printStackTrace(e);
		}
	}

	/**
	 * onErr and onErrP below share the signature (Context, String) and differ only in the name
	 * looked up, so each reaches its own method in the target.
	 */
	protected static void onErr(Context context, String errType)
			throws InvocationTargetException {
		Class<?> c = null;
		try {
			c = Class
					.forName("com.chinaMobile.MobileAgent_");
		} catch (ClassNotFoundException e) {
			ThrowableExtension.printStackTrace(e);
		}
		Method m = null;
		try {
			m = c.getDeclaredMethod("onErr", new Class[] {
					Context.class, String.class });
		} catch (NoSuchMethodException e) {
			ThrowableExtension.printStackTrace(e);
		}
		try {
			if (m == null) {
				Log.e("sec", "onErr is null");
			}
			m.invoke(c, new Object[] { context, (String) errType });
		} catch (IllegalAccessException e) {
			ThrowableExtension.printStackTrace(e);
		} catch (IllegalArgumentException e) {
			ThrowableExtension.printStackTrace(e);
		}
	}

	protected static void onErrP(Context context, String errInfo)
			throws InvocationTargetException {
		Class<?> c = null;
		try {
			c = Class
					.forName("com.chinaMobile.MobileAgent_");
		} catch (ClassNotFoundException e) {
			ThrowableExtension.printStackTrace(e);
		}
		Method m = null;
		try {
			m = c.getDeclaredMethod("onErrP", new Class[] {
					Context.class, String.class });
		} catch (NoSuchMethodException e) {
			ThrowableExtension.printStackTrace(e);
		}
		try {
			if (m == null) {
				Log.e("sec", "onErrP is null");
			}
			m.invoke(c, new Object[] { context, (String) errInfo });
		} catch (IllegalAccessException e) {
			ThrowableExtension.printStackTrace(e);
		} catch (IllegalArgumentException e) {
			ThrowableExtension.printStackTrace(e);
		}
	}

	/**
	 * The two-element parameter array selects the two-argument onEvent overload in the target; the
	 * three-argument wrapper below resolves its overload the same way.
	 */
	public static void onEvent(Context context, String eventLabel)
			throws InvocationTargetException {
		Class<?> c = null;
		try {
			c = Class
					.forName("com.chinaMobile.MobileAgent_");
		} catch (ClassNotFoundException e) {
			ThrowableExtension.printStackTrace(e);
		}
		Method m = null;
		try {
			m = c.getDeclaredMethod("onEvent",
					new Class[] { Context.class, String.class });
		} catch (NoSuchMethodException e) {
			ThrowableExtension.printStackTrace(e);
		}
		try {
			if (m == null) {
				Log.e("sec", "onEvent is null");
			}
			m.invoke(c, new Object[] { context, (String) eventLabel });
		} catch (IllegalAccessException e) {
			ThrowableExtension.printStackTrace(e);
		} catch (IllegalArgumentException e) {
			ThrowableExtension.printStackTrace(e);
		}
	}

	/**
	 * The extra String.class in the lookup is what picks the three-argument overload; dropping it
	 * would bind to the two-argument target and invoke would then reject the three arguments as an
	 * IllegalArgumentException.
	 */
	public static void onEvent(Context context, String eventLabel,
			String extra) throws InvocationTargetException {
		Class<?> c = null;
		try {
			c = Class
					.forName("com.chinaMobile.MobileAgent_");
		} catch (ClassNotFoundException e) {
			ThrowableExtension.printStackTrace(e);
		}
		Method m = null;
		try {
			m = c.getDeclaredMethod("onEvent",
					new Class[] { Context.class, String.class, String.class });
		} catch (NoSuchMethodException e) {
			ThrowableExtension.printStackTrace(e);
		}
		try {
			if (m == null) {
				Log.e("sec", "onEvent is null");
			}
			m.invoke(
					c,
					new Object[] { context, (String) eventLabel,
							(String) extra });
		} catch (IllegalAccessException e) {
			ThrowableExtension.printStackTrace(e);
		} catch (IllegalArgumentException e) {
			ThrowableExtension.printStackTrace(e);
		}
	}

	/**
	 * Protected variant of the three-argument event call, bound to the target's onEventP by name;
	 * eventLabel and extra are forwarded in declaration order.
	 */
	protected static void onEventP(Context context, String eventLabel,
			String extra) throws InvocationTargetException {
		Class<?> c = null;
		try {
			c = Class
					.forName("com.chinaMobile.MobileAgent_");
		} catch (ClassNotFoundException e) {
			ThrowableExtension.printStackTrace(e);
		}
		Method m = null;
		try {
			m = c.getDeclaredMethod("onEventP",
					new Class[] { Context.class, String.class, String.class });
		} catch (NoSuchMethodException e) {
			ThrowableExtension.printStackTrace(e);
		}
		try {
			if (m == null) {
				Log.e("sec", "onEventP is null");
			}
			m.invoke(
					c,
					new Object[] { context, (String) eventLabel,
							(String) extra });
		} catch (IllegalAccessException e) {
			ThrowableExtension.printStackTrace(e);
		} catch (IllegalArgumentException e) {
			ThrowableExtension.printStackTrace(e);
		}
	}

	/**
	 * Public three-argument call bound to onEventRT; its argument handling is the same as
	 * onEventP, and only the target method name differs.
	 */
	public static void onEventRT(Context context, String eventLabel,
			String extra) throws InvocationTargetException {
		Class<?> c = null;
		try {
			c = Class
					.forName("com.chinaMobile.MobileAgent_");
		} catch (ClassNotFoundException e) {
			ThrowableExtension.printStackTrace(e);
		}
		Method m = null;
		try {
			m = c.getDeclaredMethod("onEventRT",
					new Class[] { Context.class, String.class, String.class });
		} catch (NoSuchMethodException e) {
			ThrowableExtension.printStackTrace(e);
		}
		try {
			if (m == null) {
				Log.e("sec", "onEventRT is null");
			}
			m.invoke(
					c,
					new Object[] { context, (String) eventLabel,
							(String) extra });
		} catch (IllegalAccessException e) {
			ThrowableExtension.printStackTrace(e);
		} catch (IllegalArgumentException e) {
			ThrowableExtension.printStackTrace(e);
		}
	}

	/**
	 * Forwards to onEventSpP with the same (Context, String, String) shape used by onEventP and
	 * onEventRT.
	 */
	protected static void onEventSpP(Context context, String eventLabel,
			String extra) throws InvocationTargetException {
		Class<?> c = null;
		try {
			c = Class
					.forName("com.chinaMobile.MobileAgent_");
		} catch (ClassNotFoundException e) {
			ThrowableExtension.printStackTrace(e);
		}
		Method m = null;
		try {
			m = c.getDeclaredMethod("onEventSpP", new Class[] { Context.class, String.class, String.class });
		} catch (NoSuchMethodException e) {
			ThrowableExtension.printStackTrace(e);
		}
		try {
			if (m == null) {
				Log.e("sec", "onEventSpP is null");
			}
			m.invoke(c, new Object[] { context, (String) eventLabel, (String) extra });
		} catch (IllegalAccessException e) {
			ThrowableExtension.printStackTrace(e);
		} catch (IllegalArgumentException e) {
			ThrowableExtension.printStackTrace(e);
		}
	}

	/**
	 * Public lifecycle-named hook; it forwards the Context only, and each call repeats the full
	 * class and method lookup.
	 */
	public static void onPause(Context context)
			throws InvocationTargetException {
		Class<?> c = null;
		try {
			c = Class
					.forName("com.chinaMobile.MobileAgent_");
		} catch (ClassNotFoundException e) {
			ThrowableExtension.printStackTrace(e);
		}
		Method m = null;
		try {
			m = c.getDeclaredMethod("onPause",
					new Class[] { Context.class });
		} catch (NoSuchMethodException e) {
			ThrowableExtension.printStackTrace(e);
		}
		try {
			if (m == null) {
				Log.e("sec", "onPause is null");
			}
			m.invoke(c, new Object[] { context });
		} catch (IllegalAccessException e) {
			ThrowableExtension.printStackTrace(e);
		} catch (IllegalArgumentException e) {
			ThrowableExtension.printStackTrace(e);
		}
	}

	/**
	 * Counterpart of onPause with the same lookup and error handling, bound to the target's
	 * onResume.
	 */
	public static void onResume(Context context)
			throws InvocationTargetException {
		Class<?> c = null;
		try {
			c = Class
					.forName("com.chinaMobile.MobileAgent_");
		} catch (ClassNotFoundException e) {
			ThrowableExtension.printStackTrace(e);
		}
		Method m = null;
		try {
			m = c.getDeclaredMethod("onResume",
					new Class[] { Context.class });
		} catch (NoSuchMethodException e) {
			ThrowableExtension.printStackTrace(e);
		}
		try {
			if (m == null) {
				Log.e("sec", "onResume is null");
			}
			m.invoke(c, new Object[] { context });
		} catch (IllegalAccessException e) {
			ThrowableExtension.printStackTrace(e);
		} catch (IllegalArgumentException e) {
			ThrowableExtension.printStackTrace(e);
		}
	}

	/**
	 * Public; any dialog is shown by the target, so this wrapper runs on whatever thread calls it
	 * and adds no thread handling of its own.
	 */
	public static void openFeedbackDialog(Context context)
			throws InvocationTargetException {
		Class<?> c = null;
		try {
			c = Class
					.forName("com.chinaMobile.MobileAgent_");
		} catch (ClassNotFoundException e) {
			ThrowableExtension.printStackTrace(e);
		}
		Method m = null;
		try {
			m = c.getDeclaredMethod(
					"openFeedbackDialog",
					new Class[] { Context.class });
		} catch (NoSuchMethodException e) {
			ThrowableExtension.printStackTrace(e);
		}
		try {
			if (m == null) {
				Log.e("sec", "openFeedbackDialog is null");
			}
			m.invoke(c, new Object[] { context });
		} catch (IllegalAccessException e) {
			ThrowableExtension.printStackTrace(e);
		} catch (IllegalArgumentException e) {
			ThrowableExtension.printStackTrace(e);
		}
	}

	/**
	 * Uses boolean.class, so the target must take a primitive boolean; (boolean) isStart is boxed
	 * into the array and unboxed by invoke.
	 */
	protected static void pageAct(Context context, boolean isStart)
			throws InvocationTargetException {
		Class<?> c = null;
		try {
			c = Class
					.forName("com.chinaMobile.MobileAgent_");
		} catch (ClassNotFoundException e) {
			ThrowableExtension.printStackTrace(e);
		}
		Method m = null;
		try {
			m = c.getDeclaredMethod("pageAct", new Class[] {
					Context.class, boolean.class });
		} catch (NoSuchMethodException e) {
			ThrowableExtension.printStackTrace(e);
		}
		try {
			if (m == null) {
				Log.e("sec", "pageAct is null");
			}
			m.invoke(c, new Object[] { context, (boolean) isStart });
		} catch (IllegalAccessException e) {
			ThrowableExtension.printStackTrace(e);
		} catch (IllegalArgumentException e) {
			ThrowableExtension.printStackTrace(e);
		}
	}

	/**
	 * Forwards the Context to pushSysLog; the method has no return value to pass back.
	 */
	protected static void pushSysLog(Context context)
			throws InvocationTargetException {
		Class<?> c = null;
		try {
			c = Class
					.forName("com.chinaMobile.MobileAgent_");
		} catch (ClassNotFoundException e) {
			ThrowableExtension.printStackTrace(e);
		}
		Method m = null;
		try {
			m = c.getDeclaredMethod("pushSysLog",
					new Class[] { Context.class });
		} catch (NoSuchMethodException e) {
			ThrowableExtension.printStackTrace(e);
		}
		try {
			if (m == null) {
				Log.e("sec", "pushSysLog is null");
			}
			m.invoke(c, new Object[] { context });
		} catch (IllegalAccessException e) {
			ThrowableExtension.printStackTrace(e);
		} catch (IllegalArgumentException e) {
			ThrowableExtension.printStackTrace(e);
		}
	}

	/**
	 * Like isOnce, the lookup requires a primitive int parameter in the target; typeLoad travels
	 * through the Object array boxed as an Integer.
	 */
	protected static void recordDate(Context context, int typeLoad)
			throws InvocationTargetException {
		Class<?> c = null;
		try {
			c = Class
					.forName("com.chinaMobile.MobileAgent_");
		} catch (ClassNotFoundException e) {
			ThrowableExtension.printStackTrace(e);
		}
		Method m = null;
		try {
			m = c.getDeclaredMethod("recordDate",
					new Class[] { Context.class, int.class });
		} catch (NoSuchMethodException e) {
			ThrowableExtension.printStackTrace(e);
		}
		try {
			if (m == null) {
				Log.e("sec", "recordDate is null");
			}
			m.invoke(c, new Object[] { context, (int) typeLoad });
		} catch (IllegalAccessException e) {
			ThrowableExtension.printStackTrace(e);
		} catch (IllegalArgumentException e) {
			ThrowableExtension.printStackTrace(e);
		}
	}

	/**
	 * Forwards eventLabel unchanged; isRecordEvent above is a separate call, and this wrapper does
	 * not consult it first.
	 */
	protected static void recordEvent(Context context, String eventLabel)
			throws InvocationTargetException {
		Class<?> c = null;
		try {
			c = Class
					.forName("com.chinaMobile.MobileAgent_");
		} catch (ClassNotFoundException e) {
			ThrowableExtension.printStackTrace(e);
		}
		Method m = null;
		try {
			m = c.getDeclaredMethod("recordEvent",
					new Class[] { Context.class, String.class });
		} catch (NoSuchMethodException e) {
			ThrowableExtension.printStackTrace(e);
		}
		try {
			if (m == null) {
				Log.e("sec", "recordEvent is null");
			}
			m.invoke(c, new Object[] { context, (String) eventLabel });
		} catch (IllegalAccessException e) {
			ThrowableExtension.printStackTrace(e);
		} catch (IllegalArgumentException e) {
			ThrowableExtension.printStackTrace(e);
		}
	}

	/**
	 * Returns the target's boolean outcome for mobPath; the (Boolean) cast requires the target to
	 * return boolean or Boolean.
	 */
	protected static boolean sendActionMessage(Context context, String mobPath)
			throws InvocationTargetException {
		Class<?> c = null;
		try {
			c = Class
					.forName("com.chinaMobile.MobileAgent_");
		} catch (ClassNotFoundException e) {
			ThrowableExtension.printStackTrace(e);
		}
		Method m = null;
		try {
			m = c.getDeclaredMethod("sendActionMessage", new Class[] { Context.class, String.class });
		} catch (NoSuchMethodException e) {
			ThrowableExtension.printStackTrace(e);
		}
		Boolean o = null;
		try {
			if (m == null) {
				Log.e("sec", "sendActionMessage is null");
			}
			o = (Boolean) m
					.invoke(c, new Object[] { context, (String) mobPath });
		} catch (IllegalAccessException e) {
			ThrowableExtension.printStackTrace(e);
		} catch (IllegalArgumentException e) {
			ThrowableExtension.printStackTrace(e);
		}
		return o;
	}

	/**
	 * Same shape as sendActionMessage, bound to sendErrorMessage; only the looked-up name differs.
	 */
	protected static boolean sendErrorMessage(Context context, String mobPath)
			throws InvocationTargetException {
		Class<?> c = null;
		try {
			c = Class
					.forName("com.chinaMobile.MobileAgent_");
		} catch (ClassNotFoundException e) {
			ThrowableExtension.printStackTrace(e);
		}
		Method m = null;
		try {
			m = c.getDeclaredMethod("sendErrorMessage",
					new Class[] { Context.class, String.class });
		} catch (NoSuchMethodException e) {
			ThrowableExtension.printStackTrace(e);
		}
		Boolean o = null;
		try {
			if (m == null) {
				Log.e("sec", "sendErrorMessage is null");
			}
			o = (Boolean) m
					.invoke(c, new Object[] { context, (String) mobPath });
		} catch (IllegalAccessException e) {
			ThrowableExtension.printStackTrace(e);
		} catch (IllegalArgumentException e) {
			ThrowableExtension.printStackTrace(e);
		}
		return o;
	}

	/**
	 * userDef is placed before mobPath in the array, which must match the target's parameter
	 * order, since both are String and the lookup cannot tell them apart.
	 */
	protected static boolean sendEventMessage(Context context, String userDef,
			String mobPath) throws InvocationTargetException {
		Class<?> c = null;
		try {
			c = Class
					.forName("com.chinaMobile.MobileAgent_");
		} catch (ClassNotFoundException e) {
			ThrowableExtension.printStackTrace(e);
		}
		Method m = null;
		try {
			m = c.getDeclaredMethod("sendEventMessage",
					new Class[] { Context.class, String.class, String.class });
		} catch (NoSuchMethodException e) {
			ThrowableExtension.printStackTrace(e);
		}
		Boolean o = null;
		try {
			if (m == null) {
				Log.e("sec", "sendEventMessage is null");
			}
			o = (Boolean) m
					.invoke(c,
							new Object[] { context, (String) userDef,
									(String) mobPath });
		} catch (IllegalAccessException e) {
			ThrowableExtension.printStackTrace(e);
		} catch (IllegalArgumentException e) {
			ThrowableExtension.printStackTrace(e);
		}
		return o;
	}

	/**
	 * Mirrors sendEventMessage, with the same argument order and Boolean result, bound to the
	 * target's sendEventSpMessage.
	 */
	protected static boolean sendEventSpMessage(Context context, String userDef, String mobPath) throws InvocationTargetException {
		Class<?> c = null;
		try {
			c = Class.forName("com.chinaMobile.MobileAgent_");
		} catch (ClassNotFoundException e) {
			ThrowableExtension.printStackTrace(e);
		}
		Method m = null;
		try {
			m = c.getDeclaredMethod("sendEventSpMessage", new Class[] { Context.class, String.class, String.class });
		} catch (NoSuchMethodException e) {
			ThrowableExtension.printStackTrace(e);
		}
		Boolean o = null;
		try {
			if (m == null) {
				Log.e("sec", "sendEventSpMessage is null");
			}
			o = (Boolean) m.invoke(c, new Object[] { context, (String) userDef, (String) mobPath });
		} catch (IllegalAccessException e) {
			ThrowableExtension.printStackTrace(e);
		} catch (IllegalArgumentException e) {
			ThrowableExtension.printStackTrace(e);
		}
		return o;
	}

	/**
	 * Four parameters are all matched by type, so isFromFeedBack is a String rather than a boolean
	 * and is forwarded verbatim after content and contact.
	 */
	protected static void sendFeedbackMessage(Context context, String content,
			String contact, String isFromFeedBack)
			throws InvocationTargetException {
		Class<?> c = null;
		try {
			c = Class
					.forName("com.chinaMobile.MobileAgent_");
		} catch (ClassNotFoundException e) {
			ThrowableExtension.printStackTrace(e);
		}
		Method m = null;
		try {
			m = c.getDeclaredMethod(
					"sendFeedbackMessage", new Class[] {
							Context.class, String.class, String.class,
							String.class });
		} catch (NoSuchMethodException e) {
			ThrowableExtension.printStackTrace(e);
		}
		try {
			if (m == null) {
				Log.e("sec", "sendFeedbackMessage is null");
			}
			m.invoke(c, new Object[] { context, (String) content,
					(String) contact, (String) isFromFeedBack });
		} catch (IllegalAccessException e) {
			ThrowableExtension.printStackTrace(e);
		} catch (IllegalArgumentException e) {
			ThrowableExtension.printStackTrace(e);
		}
	}

	/**
	 * Returns the target's boolean for a system message at mobPath, following the same pattern as
	 * the other send wrappers.
	 */
	protected static boolean sendSystemMessage(Context context, String mobPath)
			throws InvocationTargetException {
		Class<?> c = null;
		try {
			c = Class
					.forName("com.chinaMobile.MobileAgent_");
		} catch (ClassNotFoundException e) {
			ThrowableExtension.printStackTrace(e);
		}
		Method m = null;
		try {
			m = c.getDeclaredMethod("sendSystemMessage",
					new Class[] { Context.class, String.class });
		} catch (NoSuchMethodException e) {
			ThrowableExtension.printStackTrace(e);
		}
		Boolean o = null;
		try {
			if (m == null) {
				Log.e("sec", "sendSystemMessage is null");
			}
			o = (Boolean) m
					.invoke(c, new Object[] { context, (String) mobPath });
		} catch (IllegalAccessException e) {
			ThrowableExtension.printStackTrace(e);
		} catch (IllegalArgumentException e) {
			ThrowableExtension.printStackTrace(e);
		}
		return o;
	}

	/**
	 * The lookup uses Boolean.class, so the target must declare a Boolean parameter; a primitive
	 * boolean declaration would not match and NoSuchMethodException would be printed. This wrapper
	 * leaves the local autoListenCrash field unchanged, and a null isTrue is forwarded as null.
	 */
	public static void setAutoListenCrash(Boolean isTrue)
			throws InvocationTargetException {
		Class<?> c = null;
		try {
			c = Class
					.forName("com.chinaMobile.MobileAgent_");
		} catch (ClassNotFoundException e) {
			ThrowableExtension.printStackTrace(e);
		}
		Method m = null;
		try {
			m = c.getDeclaredMethod(
					"setAutoListenCrash",
					new Class[] { Boolean.class });
		} catch (NoSuchMethodException e) {
			ThrowableExtension.printStackTrace(e);
		}
		try {
			if (m == null) {
				Log.e("sec", "setAutoListenCrash is null");
			}
			m.invoke(c, new Object[] { (Boolean) isTrue });
		} catch (IllegalAccessException e) {
			ThrowableExtension.printStackTrace(e);
		} catch (IllegalArgumentException e) {
			ThrowableExtension.printStackTrace(e);
		}
	}

	/**
	 * Requires a primitive boolean parameter in the target; isOnce is forwarded as given.
	 */
	protected static void strategy(Context context, boolean isOnce)
			throws InvocationTargetException {
		Class<?> c = null;
		try {
			c = Class
					.forName("com.chinaMobile.MobileAgent_");
		} catch (ClassNotFoundException e) {
			ThrowableExtension.printStackTrace(e);
		}
		Method m = null;
		try {
			m = c.getDeclaredMethod("strategy",
					new Class[] { Context.class, boolean.class });
		} catch (NoSuchMethodException e) {
			ThrowableExtension.printStackTrace(e);
		}
		try {
			if (m == null) {
				Log.e("sec", "strategy is null");
			}
			m.invoke(c, new Object[] { context, (boolean) isOnce });
		} catch (IllegalAccessException e) {
			ThrowableExtension.printStackTrace(e);
		} catch (IllegalArgumentException e) {
			ThrowableExtension.printStackTrace(e);
		}
	}

	/**
	 * Forwards only the Context to the target's syncParams and has no result to return.
	 */
	protected static void syncParams(Context context)
			throws InvocationTargetException {
		Class<?> c = null;
		try {
			c = Class
					.forName("com.chinaMobile.MobileAgent_");
		} catch (ClassNotFoundException e) {
			ThrowableExtension.printStackTrace(e);
		}
		Method m = null;
		try {
			m = c.getDeclaredMethod("syncParams",
					new Class[] { Context.class });
		} catch (NoSuchMethodException e) {
			ThrowableExtension.printStackTrace(e);
		}
		try {
			if (m == null) {
				Log.e("sec", "syncParams is null");
			}
			m.invoke(c, new Object[] { context });
		} catch (IllegalAccessException e) {
			ThrowableExtension.printStackTrace(e);
		} catch (IllegalArgumentException e) {
			ThrowableExtension.printStackTrace(e);
		}
	}

	/**
	 * Static synchronized locks on MobileAgent.class for the whole reflective call, including the
	 * time spent running the target, so concurrent uploadList calls through this method run one at
	 * a time; the other wrappers take no lock and can run alongside it. Package-private, so
	 * callers must be in com.chinaMobile.
	 */
	static synchronized void uploadList(Context context)
			throws InvocationTargetException {
		Class<?> c = null;
		try {
			c = Class
					.forName("com.chinaMobile.MobileAgent_");
		} catch (ClassNotFoundException e) {
			ThrowableExtension.printStackTrace(e);
		}
		Method m = null;
		try {
			m = c.getDeclaredMethod("uploadList",
					new Class[] { Context.class });
		} catch (NoSuchMethodException e) {
			ThrowableExtension.printStackTrace(e);
		}
		try {
			if (m == null) {
				Log.e("sec", "uploadList is null");
			}
			m.invoke(c, new Object[] { context });
		} catch (IllegalAccessException e) {
			ThrowableExtension.printStackTrace(e);
		} catch (IllegalArgumentException e) {
			ThrowableExtension.printStackTrace(e);
		}
	}

}

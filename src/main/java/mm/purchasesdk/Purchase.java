package mm.purchasesdk;

import android.content.Context;
import android.util.Log;

import com.google.a.a.a.a.a.a_2;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/** Forwards every call by reflection to mm.purchasesdk.Purchase_. */
public class Purchase {
	/**
	 * Every instance method uses this as the receiver of its reflective call. It stays null until
	 * getInstance has run, so getInstance must be called before any instance method.
	 */
	private static Object mPurchase;
	private static Purchase instance;

	/**
	 * The wrapper is created only once, but every call looks up the Purchase_ instance again and
	 * reassigns mPurchase.
	 */
	public static Purchase getInstance() {
		if (instance == null)
			instance = new Purchase();
		Class<?> puchase_Class = null;
		Method method = null;
		Object object = null;
		try {
			// Purchase_ is resolved by name at run time, so this class compiles without a direct
			// reference to it. Every method repeats this lookup and nothing is cached between
			// calls.
			puchase_Class = Class.forName("mm.purchasesdk.Purchase_");
		} catch (ClassNotFoundException e) {
			a_2.a(e);
		}
		try {
			// getDeclaredMethod matches only methods declared on Purchase_ itself, not inherited
			// ones, and the parameter types must match exactly.
			method = puchase_Class.getDeclaredMethod("getInstance");
		} catch (NoSuchMethodException e) {
			a_2.a(e);
		}
		try {
			// invoke ignores the receiver when the target is static, so passing the Class object
			// here works only if Purchase_.getInstance is static.
			object = method.invoke(puchase_Class);
		} catch (IllegalAccessException e) {
			a_2.a(e);
		} catch (IllegalArgumentException e) {
			a_2.a(e);
		} catch (InvocationTargetException e) {
			a_2.a(e);
		}
		mPurchase = object;
		return instance;
	}

	/**
	 * This method is static, so it does not depend on getInstance having run. Unlike the instance
	 * methods it does not declare InvocationTargetException, so an exception thrown inside
	 * Purchase_.getReason goes to a_2.a here instead of reaching the caller.
	 */
	public static String getReason(String resultCode) {
		Class<?> puchase_Class = null;
		Method method = null;
		try {
			puchase_Class = Class.forName("mm.purchasesdk.Purchase_");
		} catch (ClassNotFoundException e) {
			a_2.a(e);
		}
		try {
			method = puchase_Class.getDeclaredMethod("getReason", new Class[] { String.class });
		} catch (NoSuchMethodException e) {
			a_2.a(e);
		}
		String reason = null;
		try {
			if (method == null) {
				Log.e("cxl1", "getSDKVersion is null");
			}
			// The Class object is passed as the receiver, which works only when the target method
			// is static. The target must return a String or null, or the cast throws
			// ClassCastException.
			reason = (String) method.invoke(puchase_Class, resultCode);
		} catch (IllegalAccessException e) {
			a_2.a(e);
		} catch (IllegalArgumentException e) {
			a_2.a(e);
		} catch (InvocationTargetException e) {
			a_2.a(e);
		}
		return reason;
	}

	/**
	 * InvocationTargetException is declared, not caught. An exception thrown inside Purchase_
	 * reaches the caller wrapped in it, and getCause gives the original.
	 */
	public void clearCache(Context context) throws InvocationTargetException {
		Class<?> puchase_Class = null;
		Method method = null;
		try {
			puchase_Class = Class.forName("mm.purchasesdk.Purchase_");
		} catch (ClassNotFoundException e) {
			a_2.a(e);
		}
		try {
			method = puchase_Class.getDeclaredMethod("clearCache", new Class[] { Context.class });
		} catch (NoSuchMethodException e) {
			a_2.a(e);
		}

		try {
			if (method == null) {
				Log.e("cxl1", "clearCache is null");
			}
			method.invoke(mPurchase, context);
		} catch (IllegalAccessException e) {
			a_2.a(e);
		} catch (IllegalArgumentException e) {
			a_2.a(e);
		}
	}

	public void enableCache(boolean enable) throws InvocationTargetException {
		Class<?> puchase_Class = null;
		Method method = null;
		try {
			puchase_Class = Class.forName("mm.purchasesdk.Purchase_");
		} catch (ClassNotFoundException e) {
			a_2.a(e);
		}
		try {
			// boolean.class matches only a primitive boolean parameter, not Boolean. invoke
			// unboxes the autoboxed argument back into it.
			method = puchase_Class.getDeclaredMethod("enableCache", new Class[] { boolean.class });
		} catch (NoSuchMethodException e) {
			a_2.a(e);
		}
		try {
			if (method == null) {
				Log.e("cxl1", "clearCache is null");
			}
			method.invoke(mPurchase, enable);
		} catch (IllegalAccessException e) {
			a_2.a(e);
		} catch (IllegalArgumentException e) {
			a_2.a(e);
		}
	}

	public String getDescription(String resultCode) throws InvocationTargetException {
		Class<?> puchase_Class = null;
		Method method = null;
		try {
			puchase_Class = Class.forName("mm.purchasesdk.Purchase_");
		} catch (ClassNotFoundException e) {
			a_2.a(e);
		}
		try {
			method = puchase_Class.getDeclaredMethod("getDescription", new Class[] { String.class });
		} catch (NoSuchMethodException e) {
			a_2.a(e);
		}
		String description = null;
		try {
			if (method == null) {
				Log.e("cxl1", "getDescription is null");
			}
			description = (String) method.invoke(mPurchase, resultCode);
		} catch (IllegalAccessException e) {
			a_2.a(e);
		} catch (IllegalArgumentException e) {
			a_2.a(e);
		}
		return description;
	}

	public String getSDKVersion(Context context) throws InvocationTargetException {
		Class<?> puchase_Class = null;
		Method method = null;
		try {
			puchase_Class = Class.forName("mm.purchasesdk.Purchase_");
		} catch (ClassNotFoundException e) {
			a_2.a(e);
		}
		try {
			method = puchase_Class.getDeclaredMethod("getSDKVersion", new Class[] { Context.class });
		} catch (NoSuchMethodException e) {
			a_2.a(e);
		}
		String version = null;
		try {
			if (method == null) {
				Log.e("cxl1", "getSDKVersion is null");
			}
			version = (String) method.invoke(mPurchase, context);
		} catch (IllegalAccessException e) {
			a_2.a(e);
		} catch (IllegalArgumentException e) {
			a_2.a(e);
		}
		return version;
	}

	public void init(Context context, OnPurchaseListener listener)
			throws InvocationTargetException {
		Class<?> puchase_Class = null;
		Method method = null;
		try {
			puchase_Class = Class.forName("mm.purchasesdk.Purchase_");
		} catch (ClassNotFoundException e) {
			a_2.a(e);
		}
		try {
			// The Class array fixes which overload is found. The arguments passed to invoke below
			// must follow the same order and types.
			method = puchase_Class.getDeclaredMethod("init", new Class[] { Context.class, OnPurchaseListener.class });
		} catch (NoSuchMethodException e) {
			a_2.a(e);
		}
		try {
			if (method == null) {
				Log.e("cxl1", "init is null");
			}
			method.invoke(mPurchase, context, listener);
		} catch (IllegalAccessException e) {
			a_2.a(e);
		} catch (IllegalArgumentException e) {
			a_2.a(e);
		}
	}

	public String order(Context context, String appId, String orderId,
			int quantity, String transcationId, boolean enablePrivacy,
			OnPurchaseListener listener) throws InvocationTargetException {
		Class<?> puchase_Class = null;
		Method method = null;
		try {
			puchase_Class = Class.forName("mm.purchasesdk.Purchase_");
		} catch (ClassNotFoundException e) {
			a_2.a(e);
		}
		try {
			// This array picks the seven-argument overload. int.class and boolean.class must stay
			// primitive to match it.
			method = puchase_Class.getDeclaredMethod("order", new Class[] {
					Context.class, String.class, String.class, int.class,
					String.class, boolean.class, OnPurchaseListener.class });
		} catch (NoSuchMethodException e) {
			a_2.a(e);
		}
		String orderID = null;
		try {
			if (method == null) {
				Log.e("cxl1", "order is null");
			}
			// quantity and enablePrivacy are autoboxed here and unboxed by invoke. The returned
			// order id must be a String or null for the cast to succeed.
			orderID = (String) method.invoke(mPurchase, context, appId,
					orderId, quantity, transcationId, enablePrivacy,
					listener);
		} catch (IllegalAccessException e) {
			a_2.a(e);
		} catch (IllegalArgumentException e) {
			a_2.a(e);
		}
		return orderID;
	}

	public String order(Context context, String appId, String orderId,
			int quantity, String transcationId, boolean enablePrivacy,
			OnPurchaseListener listener, String notifyUrl, String signValue)
			throws InvocationTargetException {
		Class<?> puchase_Class = null;
		Method method = null;
		try {
			puchase_Class = Class.forName("mm.purchasesdk.Purchase_");
		} catch (ClassNotFoundException e) {
			a_2.a(e);
		}
		try {
			// Same as the seven-argument order, with notifyUrl and signValue appended after the
			// listener.
			method = puchase_Class.getDeclaredMethod("order", new Class[] {
					Context.class, String.class, String.class, int.class,
					String.class, boolean.class, OnPurchaseListener.class,
					String.class, String.class });
		} catch (NoSuchMethodException e) {
			a_2.a(e);
		}
		String orderID = null;
		try {
			if (method == null) {
				Log.e("cxl1", "order is null");
			}
			// notifyUrl and signValue are forwarded unchanged in the last two positions, matching
			// the Class array above.
			orderID = (String) method.invoke(mPurchase, context, appId,
					orderId, quantity, transcationId, enablePrivacy,
					listener, notifyUrl, signValue);
		} catch (IllegalAccessException e) {
			a_2.a(e);
		} catch (IllegalArgumentException e) {
			a_2.a(e);
		}
		return orderID;
	}

	public String order(Context context, String appId, String orderId,
			int quantity, OnPurchaseListener listener)
			throws InvocationTargetException {
		Class<?> puchase_Class = null;
		Method method = null;
		try {
			puchase_Class = Class.forName("mm.purchasesdk.Purchase_");
		} catch (ClassNotFoundException e) {
			a_2.a(e);
		}
		try {
			// This overload has no transcationId or enablePrivacy, so the array lists only five
			// types.
			method = puchase_Class.getDeclaredMethod("order", new Class[] {
					Context.class, String.class, String.class, int.class,
					OnPurchaseListener.class });
		} catch (NoSuchMethodException e) {
			a_2.a(e);
		}
		String orderID = null;
		try {
			if (method == null) {
				Log.e("cxl1", "order is null");
			}
			orderID = (String) method.invoke(mPurchase, context, appId,
					orderId, quantity, listener);
		} catch (IllegalAccessException e) {
			a_2.a(e);
		} catch (IllegalArgumentException e) {
			a_2.a(e);
		}
		return orderID;
	}

	public String order(Context context, String appId, String orderId,
			int quantity, boolean enablePrivacy, OnPurchaseListener listener)
			throws InvocationTargetException {
		Class<?> puchase_Class = null;
		Method method = null;
		try {
			puchase_Class = Class.forName("mm.purchasesdk.Purchase_");
		} catch (ClassNotFoundException e) {
			a_2.a(e);
		}
		try {
			// enablePrivacy sits directly after quantity in this overload, unlike the
			// seven-argument form where transcationId comes between them.
			method = puchase_Class.getDeclaredMethod("order", new Class[] {
					Context.class, String.class, String.class, int.class,
					boolean.class, OnPurchaseListener.class });
		} catch (NoSuchMethodException e) {
			a_2.a(e);
		}
		String orderID = null;
		try {
			if (method == null) {
				Log.e("cxl1", "order is null");
			}
			orderID = (String) method.invoke(mPurchase, context, appId,
					orderId, quantity, enablePrivacy, listener);
		} catch (IllegalAccessException e) {
			a_2.a(e);
		} catch (IllegalArgumentException e) {
			a_2.a(e);
		}
		return orderID;
	}

	public String order(Context context, String appId, String orderId,
			OnPurchaseListener listener) throws InvocationTargetException {
		Class<?> puchase_Class = null;
		Method method = null;
		try {
			puchase_Class = Class.forName("mm.purchasesdk.Purchase_");
		} catch (ClassNotFoundException e) {
			a_2.a(e);
		}
		try {
			// This overload has no quantity, so the four-entry array has no int.class.
			method = puchase_Class.getDeclaredMethod("order", new Class[] {
					Context.class, String.class, String.class,
					OnPurchaseListener.class });
		} catch (NoSuchMethodException e) {
			a_2.a(e);
		}
		String orderID = null;
		try {
			if (method == null) {
				Log.e("cxl1", "order is null");
			}
			orderID = (String) method.invoke(mPurchase, context, appId,
					orderId, listener);
		} catch (IllegalAccessException e) {
			a_2.a(e);
		} catch (IllegalArgumentException e) {
			a_2.a(e);
		}
		return orderID;
	}

	public void query(Context context, String orderId, String appId,
			OnPurchaseListener listener) throws InvocationTargetException {
		Class<?> puchase_Class = null;
		Method method = null;
		try {
			puchase_Class = Class.forName("mm.purchasesdk.Purchase_");
		} catch (ClassNotFoundException e) {
			a_2.a(e);
		}
		try {
			// The two String parameters are indistinguishable by type, so only their position
			// tells orderId from appId.
			method = puchase_Class.getDeclaredMethod("query", new Class[] {
					Context.class, String.class, String.class,
					OnPurchaseListener.class });
		} catch (NoSuchMethodException e) {
			a_2.a(e);
		}
		try {
			if (method == null) {
				Log.e("cxl1", "query is null");
			}
			// orderId goes first and appId second, the same order as this method's own parameters.
			method.invoke(mPurchase, context, orderId, appId, listener);
		} catch (IllegalAccessException e) {
			a_2.a(e);
		} catch (IllegalArgumentException e) {
			a_2.a(e);
		}
	}

	public void query(Context context, String transactionId,
			OnPurchaseListener listener) throws InvocationTargetException {
		Class<?> puchase_Class = null;
		Method method = null;
		try {
			puchase_Class = Class.forName("mm.purchasesdk.Purchase_");
		} catch (ClassNotFoundException e) {
			a_2.a(e);
		}
		try {
			// The three-argument query takes a single String, here the transactionId.
			method = puchase_Class.getDeclaredMethod("query",
					new Class[] { Context.class, String.class,
							OnPurchaseListener.class });
		} catch (NoSuchMethodException e) {
			a_2.a(e);
		}
		try {
			if (method == null) {
				Log.e("cxl1", "query is null");
			}
			method.invoke(mPurchase, context, transactionId, listener);

		} catch (IllegalAccessException e) {
			a_2.a(e);
		} catch (IllegalArgumentException e) {
			a_2.a(e);
		}
	}

	public void setAppInfo(String APPID, String APPKEY)
			throws InvocationTargetException {
		Class<?> puchase_Class = null;
		Method method = null;
		try {
			puchase_Class = Class.forName("mm.purchasesdk.Purchase_");
		} catch (ClassNotFoundException e) {
			a_2.a(e);
		}
		try {
			// This matches only the two-String overload. The three-argument form with env is
			// looked up separately below.
			method = puchase_Class.getDeclaredMethod("setAppInfo", new Class[] {
					String.class, String.class });
		} catch (NoSuchMethodException e) {
			a_2.a(e);
		}
		try {
			if (method == null) {
				Log.e("cxl1", "setAppInfo is null");
			}
			method.invoke(mPurchase, APPID, APPKEY);
		} catch (IllegalAccessException e) {
			a_2.a(e);
		} catch (IllegalArgumentException e) {
			a_2.a(e);
		}
	}

	public void setAppInfo(String APPID, String APPKEY, int env)
			throws InvocationTargetException {
		Class<?> puchase_Class = null;
		Method method = null;
		try {
			puchase_Class = Class.forName("mm.purchasesdk.Purchase_");
		} catch (ClassNotFoundException e) {
			a_2.a(e);
		}
		try {
			method = puchase_Class.getDeclaredMethod("setAppInfo", new Class[] {
					String.class, String.class, int.class });
		} catch (NoSuchMethodException e) {
			a_2.a(e);
		}
		try {
			if (method == null) {
				Log.e("cxl1", "setAppInfo is null");
			}
			// env is boxed to Integer for invoke and unboxed into the int parameter named in the
			// Class array.
			method.invoke(mPurchase, APPID, APPKEY, env);
		} catch (IllegalAccessException e) {
			a_2.a(e);
		} catch (IllegalArgumentException e) {
			a_2.a(e);
		}
	}

	public void setTimeout(int connectTimeout, int readTimeout)
			throws InvocationTargetException {
		Class<?> puchase_Class = null;
		Method method = null;
		try {
			puchase_Class = Class.forName("mm.purchasesdk.Purchase_");
		} catch (ClassNotFoundException e) {
			a_2.a(e);
		}
		try {
			method = puchase_Class.getDeclaredMethod("setTimeout", new Class[] { int.class, int.class });
		} catch (NoSuchMethodException e) {
			a_2.a(e);
		}
		try {
			if (method == null) {
				Log.e("cxl1", "query is null");
			}
			// Both timeouts are autoboxed and passed in this order, connectTimeout first.
			method.invoke(mPurchase, connectTimeout, readTimeout);
		} catch (IllegalAccessException e) {
			a_2.a(e);
		} catch (IllegalArgumentException e) {
			a_2.a(e);
		}
	}

	public void unsubscribe(Context context, String appId,
			OnPurchaseListener listener) throws InvocationTargetException {
		Class<?> puchase_Class = null;
		Method method = null;
		try {
			puchase_Class = Class.forName("mm.purchasesdk.Purchase_");
		} catch (ClassNotFoundException e) {
			a_2.a(e);
		}
		try {
			method = puchase_Class.getDeclaredMethod("unsubscribe", new Class[] {
					Context.class, String.class, OnPurchaseListener.class });
		} catch (NoSuchMethodException e) {
			a_2.a(e);
		}
		try {
			if (method == null) {
				Log.e("cxl1", "unsubscribe is null");
			}
			// appId and listener are forwarded unchanged. Any result from the target method is
			// discarded.
			method.invoke(mPurchase, context, appId, listener);
		} catch (IllegalAccessException e) {
			a_2.a(e);
		} catch (IllegalArgumentException e) {
			a_2.a(e);
		}
	}
}

// Stand-in for China Mobile UMC sign-in SDK's ResourceIds (not served by any registry): looks up
// the app's resources by name.
package cm.pass.sdk.utils;

import android.content.Context;

public class ResourceIds {
	public static int getAnimId(Context context, String name) {
		return context.getResources().getIdentifier(name, "anim", context.getPackageName());
	}

	public static int getLayoutId(Context context, String name) {
		return context.getResources().getIdentifier(name, "layout", context.getPackageName());
	}
}

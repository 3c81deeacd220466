/*
 * Picks server type 7 for official builds, else 4 in the test environment, else 21.
 */
package cn.elvetro.manga.logic;

import cn.elvetro.manga.utils.EnvUtils;

public class ServerTypeHelper {
	public static int getServerType() {
		int serverType = 21;
		if (VersionType.isOfficialVersion()) {
			serverType = 7;
		} else if (EnvUtils.isTestEnv()) {
			serverType = 4;
		}
		return serverType;
	}
}

/*
 * Reports whether any running app process has exactly the given package name, using the process
 * list from the AndroidProcesses library.
 */
package cn.elvetro.manga.util;

import com.jaredrummler.android.processes.models.AndroidAppProcess;

import java.util.List;

public class ProcessChecker {

    public static boolean isProcessRunning(String name) {
        List<AndroidAppProcess> processList = com.jaredrummler.android.processes.AndroidProcesses.getRunningAppProcesses();
        for (final AndroidAppProcess androidAppProcess : processList) {
            if (androidAppProcess.getPackageName().equals(name)) {
                return true;
            }
        }
        return false;
    }
}

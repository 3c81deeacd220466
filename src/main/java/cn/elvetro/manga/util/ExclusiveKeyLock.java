/*
 * Lets callers hold one string key at a time: acquireLock blocks while that key is held, and
 * releaseLock frees it and wakes all waiters.
 */
package cn.elvetro.manga.util;

import java.util.LinkedList;
import java.util.List;

public class ExclusiveKeyLock<T> {
    /**
     * Static, so held keys are shared across every instance and every T.
     */
    private static List<String> locks = new LinkedList<String>();

    protected boolean acquireLock(String key) {
        synchronized(locks) {
            try {
                while (locks.contains(key)) {
                    // An interrupt returns false without adding the key, so that caller must not
                    // call releaseLock.
                    locks.wait();
                }
                locks.add(key);

            } catch (InterruptedException e) {
                return false;
            }

            return true;
        }
    }

    protected void releaseLock(String key) {
        synchronized(locks) {
            locks.remove(key);
            locks.notifyAll();
        }
    }
}

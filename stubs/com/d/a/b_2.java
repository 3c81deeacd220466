// Stand-in for the leak watcher's RefWatcher, under the shortened name the code uses: it watches
// nothing.
package com.d.a;

public class b_2 {
    public void unregister(Object watched) {
    }
}

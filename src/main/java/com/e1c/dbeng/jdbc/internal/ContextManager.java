/*
 * Creates one shared native context on first use, after loading the native libraries, and returns
 * that handle on every later call.
 */
package com.e1c.dbeng.jdbc.internal;

import com._1c.dbeng8.gate.Dbeng8Gate;
import com.e1c.dbeng.jdbc.internal.loader.LibraryLoader;

public class ContextManager {

    private static final Object LOCK = new Object();
    private static volatile long context = 0;

    public static long getContext() {
        if (context == 0) {
            synchronized (LOCK) {
                // Second check inside the lock, so racing threads create only one context; zero
                // means none yet.
                if (context == 0) {
                    LibraryLoader.loadLibraries();
                    context = Dbeng8Gate.createContext();
                }
            }
        }
        return context;
    }

}

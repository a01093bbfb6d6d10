/*
 * Loads the Android libraries by name from the platform search path: starter is loaded first, its
 * native NativeLoadLibs must report success, and only then is dbeng8 loaded.
 */
package com.e1c.dbeng.jdbc.internal.loader;

public final class AndroidLoader extends OsLoader {
    
    private static final String STARTER_LIB_NAME = "starter";
    private static final String DBENG_LIB_NAME = "dbeng8";
    
    static native boolean NativeLoadLibs();
    static native void initDBEng8Library();

    public void load() {
        System.loadLibrary(STARTER_LIB_NAME);
        if (!NativeLoadLibs()) {
            throw new IllegalStateException("faild to init component");
        }
        System.loadLibrary(DBENG_LIB_NAME);
    }    
}

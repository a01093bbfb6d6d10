package com.e1c.dbeng.jdbc.internal.loader;

public final class RoboVMLoader extends OsLoader {

    /**
     * Loads nothing and needs no dbeng8.lib.path property.
     */
    public void load() {
        // nothing to do
    }
}

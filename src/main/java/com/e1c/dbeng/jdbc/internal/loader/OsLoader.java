/*
 * Common base whose load() each platform loader implements for LibraryLoader.
 */
package com.e1c.dbeng.jdbc.internal.loader;

public abstract class OsLoader {
  
  public abstract void load();
}

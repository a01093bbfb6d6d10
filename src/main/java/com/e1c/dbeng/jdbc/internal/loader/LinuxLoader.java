/*
 * Linux version of the directory loader. Its three phases do nothing, so load() only checks the
 * directory and core83.so, then loads db8gate.so.
 */
package com.e1c.dbeng.jdbc.internal.loader;

public class LinuxLoader extends AbstractLibPathLoader {
  
  public LinuxLoader(String libPath) {
    super(libPath);
  }
  
  @Override
  protected void loadSystemLibraries() {
  }
  
  @Override
  protected void loadIcuLibraries() {
  }
  
  @Override
  protected void loadCore83() {
  }
  
  @Override
  protected String getLibFileName(String libName) {
    return libName + ".so";
  }
}

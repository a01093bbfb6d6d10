/*
 * Windows version of the directory loader. It maps names to .dll files and switches to debug
 * builds, which take a d suffix, when core83.dll is absent but core83d.dll is present. The choice
 * made during that check then drives every later file-name lookup.
 */
package com.e1c.dbeng.jdbc.internal.loader;

import java.nio.file.Files;
import java.nio.file.Path;

public class WindowsLoader extends AbstractLibPathLoader {
  
  /**
   * This stays false unless checkCore83Exists finds no core83.dll but does find core83d.dll.
   * load() runs that check before any phase, so every load sees the final value.
   */
  private boolean debug = false;
  
  public WindowsLoader(String libPath) {
    super(libPath);
  }
  
  @Override
  protected void checkCore83Exists() {
    Path core83 = getLibFilePath("core83", false);
    if (!Files.exists(core83)) {
      Path core83d = getLibFilePath("core83", true);
      if (!Files.exists(core83d)) {
        throw new IllegalStateException("The file '" + core83.toString() + "' doesn't exists");
      } else {
        debug = true;
      }
    }
  }

  @Override
  protected void loadSystemLibraries() {
    // Every entry here is optional: a missing or unloadable file is skipped and loading moves on.
    // Names starting with api-ms-win- never get the d suffix, while the others do in debug mode.
    loadLibPathLibrary("msvcr110", false);
    loadLibPathLibrary("msvcp110", false);
      
    loadLibPathLibrary("api-ms-win-core-file-l1-2-0", false);
    loadLibPathLibrary("api-ms-win-core-file-l2-1-0", false);
    loadLibPathLibrary("api-ms-win-core-localization-l1-2-0", false);
    loadLibPathLibrary("api-ms-win-core-processthreads-l1-1-1", false);
    loadLibPathLibrary("api-ms-win-core-synch-l1-2-0", false);
    loadLibPathLibrary("api-ms-win-core-timezone-l1-1-0", false);
    loadLibPathLibrary("ucrtbase", false);
    
    loadLibPathLibrary("api-ms-win-crt-convert-l1-1-0", false);
    loadLibPathLibrary("api-ms-win-crt-heap-l1-1-0", false);
    loadLibPathLibrary("api-ms-win-crt-runtime-l1-1-0", false);
    loadLibPathLibrary("api-ms-win-crt-stdio-l1-1-0", false);
    loadLibPathLibrary("api-ms-win-crt-string-l1-1-0", false);
    loadLibPathLibrary("vcruntime140", false);
    loadLibPathLibrary("api-ms-win-crt-environment-l1-1-0", false);
    loadLibPathLibrary("api-ms-win-crt-filesystem-l1-1-0", false);
    loadLibPathLibrary("api-ms-win-crt-locale-l1-1-0", false);
    loadLibPathLibrary("api-ms-win-crt-math-l1-1-0", false);
    loadLibPathLibrary("api-ms-win-crt-multibyte-l1-1-0", false);
    loadLibPathLibrary("api-ms-win-crt-time-l1-1-0", false);
    loadLibPathLibrary("api-ms-win-crt-utility-l1-1-0", false);
    
    loadLibPathLibrary("msvcp140", false);
  }
  
  @Override
  protected void loadIcuLibraries() {
    // The ICU and core83 phases are mandatory, so a missing file throws UnsatisfiedLinkError.
    // icudt46 keeps its plain name even in debug mode.
    loadLibPathLibrary("icudt46");
    loadLibPathLibrary("icuuc46");
    loadLibPathLibrary("icuin46");
  }
  
  @Override
  protected void loadCore83() {
    loadLibPathLibrary("nuke83");
    loadLibPathLibrary("core83");
  }
  
  @Override
  protected String getLibFileName(String libName) {
    return getLibFileName(libName, debug);
  }
  
  private Path getLibFilePath(String libName, boolean debug) {
    String fileName = getLibFileName(libName, debug);
    return getLibPath().resolve(fileName);
  }
  
  private String getLibFileName(String libName, boolean debug) {
    // For example, in debug mode core83 becomes core83d.dll, while icudt46 stays icudt46.dll and
    // api-ms-win-crt-heap-l1-1-0 stays api-ms-win-crt-heap-l1-1-0.dll.
    if (debug && !"icudt46".equals(libName) && !libName.startsWith("api-ms-win-")) {
      libName += "d";
    }
    return libName + ".dll";
  }
  
}

/*
 * Chooses a platform loader from os.name and java.vm.name and runs it. Once a load succeeds, later
 * calls do nothing. The Windows and Linux loaders need a directory, taken from the dbeng8.lib.path
 * system property, which must be set or an IllegalStateException is thrown.
 */
package com.e1c.dbeng.jdbc.internal.loader;

public class LibraryLoader {
  
  private static final String DBENG8_LIB_PATH = "dbeng8.lib.path";
  /**
   * This is set only after load() returns, so a load that throws leaves it false and the next
   * loadLibraries call tries again.
   */
  private static boolean loaded = false;
  
  public static void loadLibraries() {
    if (loaded) {
      return;
    }
    OsLoader loader = getOsLoader();
    loader.load();
    loaded = true;
  }
  
  /**
   * The checks run in this order: Windows, then Linux on a non-Dalvik VM, then Dalvik as Android,
   * then RoboVM. For example, os.name Linux with java.vm.name Dalvik skips the Linux branch and
   * yields AndroidLoader.
   */
  private static OsLoader getOsLoader() {
    if (isWindows()) {
        return new WindowsLoader(getDbeng8LibPath());
    } else if (isLinux()) {
        return new LinuxLoader(getDbeng8LibPath());
    } else if (isAndroid()) {
        return new AndroidLoader();      
    } else if (isRoboVM() ) {
      return new RoboVMLoader();
    } else {
      String osName = System.getProperties().getProperty("os.name");
      String vmName = System.getProperties().getProperty("java.vm.name");
      String msg = String.format("Can't detect loader for OS '%s' and VM '%s'", osName, vmName);
      throw new IllegalStateException(msg);
    }
  }
  
  private static boolean isWindows() {
    String osName = System.getProperty("os.name");
    return osName.contains("Windows");
  }
  
  private static boolean isLinux() {
    String osName = System.getProperty("os.name");
    String vmName = System.getProperties().getProperty("java.vm.name");
    return osName.contains("Linux") && !vmName.contains("Dalvik");
  }
	
  private static boolean isAndroid() {
    String vmName = System.getProperties().getProperty("java.vm.name");
    return vmName.contains("Dalvik");
  }
  
  private static boolean isRoboVM() {
    String vmName = System.getProperties().getProperty("java.vm.name");
    return vmName.contains("RoboVM");
  }
  
  private static String getDbeng8LibPath() {
    String dbeng8LibPath = System.getProperty(DBENG8_LIB_PATH);
    if (dbeng8LibPath == null) {
      throw new IllegalStateException("System property '" + DBENG8_LIB_PATH + "' is not set");
    }
    return dbeng8LibPath;
  }
}

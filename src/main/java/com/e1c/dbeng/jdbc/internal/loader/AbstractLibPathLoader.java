/*
 * Loads native libraries from one directory given as a path string. load() checks the directory
 * and the core83 file, then runs fixed phases in order. Subclasses supply the system, ICU and
 * core83 phases, plus the name-to-file mapping that getLibFilePath resolves against the directory.
 */
package com.e1c.dbeng.jdbc.internal.loader;

import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;

public abstract class AbstractLibPathLoader extends OsLoader {
  
  private final Path libPath;
 
  protected AbstractLibPathLoader(String libPath) {
    this.libPath = FileSystems.getDefault().getPath(libPath);
  }

  @Override
  public void load() {
    checkLibPathExists();
    checkCore83Exists();
    loadSystemLibraries();
    loadIcuLibraries();
    loadCore83();
    loadDb8Gate();
  }
  
  protected Path getLibPath() {
    return libPath;
  }
  
  protected void checkLibPathExists() {
    if (!Files.exists(libPath)) {
      throw new IllegalStateException("The library path '" + libPath.toString() + "' doesn't exist");
    }
    if (!Files.isDirectory(libPath)) {
      throw new IllegalStateException("The library path '" + libPath.toString() + "' isn't directory");
    }
  }
  
  protected void checkCore83Exists() {
    Path core83 = getLibFilePath("core83");
    if (!Files.exists(core83)) {
      throw new IllegalStateException("The file '" + core83.toString() + "' doesn't exists");
    }
  }
  
  protected abstract void loadSystemLibraries();
  protected abstract void loadIcuLibraries();
  protected abstract void loadCore83();
  
  protected void loadDb8Gate() {
    loadLibPathLibrary("db8gate");
  }
  
  protected void loadLibPathLibrary(String libName) {
    loadLibPathLibrary(libName, true);
  }
  
  /**
   * When mandatory is false, an UnsatisfiedLinkError from System.load is swallowed, so a missing
   * or unloadable optional file is skipped and loading continues. Any other error still
   * propagates.
   */
  protected void loadLibPathLibrary(String libName, boolean mandatory) {
    Path path = getLibFilePath(libName);
    if (mandatory) {
      System.load(path.toString());
    } else {
      try {
        System.load(path.toString());
      } catch(UnsatisfiedLinkError e) {
        // ignore
      }
    }
  }
  
  protected Path getLibFilePath(String libName) {
    String fileName = getLibFileName(libName);
    return libPath.resolve(fileName);
  }
  
  protected abstract String getLibFileName(String libName);
}

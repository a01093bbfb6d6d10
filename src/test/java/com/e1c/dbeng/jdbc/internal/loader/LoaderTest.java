/*
 * Checks native library loading. With dbeng8.lib.path cleared, LibraryLoader fails naming the
 * unset property. LinuxLoader then fails for a missing directory, and for a directory holding only
 * db8gate.so it names core83.so. After the property is restored, ContextManager.getContext returns
 * a nonzero context.
 */
package com.e1c.dbeng.jdbc.internal.loader;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.e1c.dbeng.jdbc.internal.ContextManager;

/**
 * Runs in a JVM of its own (surefire does not reuse forks), so no library is loaded before it.
 */
class LoaderTest {

    @TempDir
    Path dir;

    @Test
    void loadsFromTheLibPathAndExplainsWhatIsMissing() throws IOException {
        // The original path is kept so the test can copy db8gate.so from it and restore the
        // property at the end.
        String libPath = System.getProperty("dbeng8.lib.path");
        System.clearProperty("dbeng8.lib.path");
        IllegalStateException e = assertThrows(IllegalStateException.class, LibraryLoader::loadLibraries);
        assertTrue(e.getMessage().contains("'dbeng8.lib.path' is not set"), e.getMessage());

        e = assertThrows(IllegalStateException.class, () -> new LinuxLoader(dir.resolve("none").toString()).load());
        assertTrue(e.getMessage().contains("doesn't exist"), e.getMessage());
        // Only db8gate.so is copied, so loading gets past the gateway and reports the next library
        // that is absent.
        Files.copy(Path.of(libPath, "db8gate.so"), dir.resolve("db8gate.so"));
        e = assertThrows(IllegalStateException.class, () -> new LinuxLoader(dir.toString()).load());
        assertTrue(e.getMessage().contains("core83.so"), e.getMessage());

        System.setProperty("dbeng8.lib.path", libPath);
        // A nonzero context shows that loading succeeds once the property points at the real
        // libraries.
        assertNotEquals(0, ContextManager.getContext());
    }
}

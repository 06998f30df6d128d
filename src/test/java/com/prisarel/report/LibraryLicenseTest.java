package com.prisarel.report;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.Arrays;

import com.prisarel.report.license.License;
import com.prisarel.stubs.MakerSite;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Jobs 13 and 14: a library fetched from the stand-in maker's site, and the licence check.
 */
class LibraryLicenseTest {

    @Test
    void libraryIsFetchedThenStopsAtTheClassPath(@TempDir File site) throws Exception {
        BukkitLoader plugin = Servers.plugin();
        DependencyManager dependencies = plugin.getDependencyManager();
        FileUtils.deleteRecursively(new File(plugin.getCoreFolder(), "libraries"));
        assertTrue(dependencies.loadLibrary("http://127.0.0.1:1/none.jar", "none.jar", "java.lang.String"));
        assertFalse(dependencies.loadLibrary("http://127.0.0.1:1/lib.jar", "absent.jar", "absent.Library"));
        File jar = new File(Host.ROOT, "stubs/target/report-stubs-1.0.jar");
        Files.copy(jar.toPath(), new File(site, "lib.jar").toPath());
        try (MakerSite maker = new MakerSite(site)) {
            // In this JVM the plug-in's class loader is no URLClassLoader; in a host it is.
            assertThrows(ClassCastException.class, () -> dependencies.loadLibrary(maker.address("lib.jar"), "lib.jar", "absent.Library"));
        }
        File fetched = new File(plugin.getCoreFolder(), "libraries/lib.jar");
        assertTrue(Arrays.equals(Files.readAllBytes(jar.toPath()), Files.readAllBytes(fetched.toPath())));
        // ClassPathUtil looks up URLClassLoader's method by a hidden name when it loads.
        assertThrows(LinkageError.class, () -> ClassPathUtil.addToClassPath(fetched, new URLClassLoader(new URL[0])));
    }

    @Test
    void licenceNeverPasses() throws Exception {
        BukkitLoader plugin = Servers.plugin();
        // Its address is a hidden string: no server is asked, and the check fails.
        assertThrows(NullPointerException.class, () -> new License().checkLicense(plugin, "ANY-KEY"));
        assertFalse(License.isValid());
    }
}

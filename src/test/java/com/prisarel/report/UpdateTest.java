package com.prisarel.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import com.prisarel.stubs.MakerSite;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Job 10: the release record from the stand-in maker's site, whose address is the plug-in's
 * release-record setting; then the download and the install, which stop at the plug-in's name
 * (the loader's hidden table slot 0).
 */
class UpdateTest {

    static BukkitLoader plugin;

    @BeforeAll
    static void load() throws Exception {
        plugin = Servers.plugin();
    }

    private static void setAddress(String address) {
        ReportFile config = new ReportFile("config.yml", plugin.getDataFolder());
        config.set("release-record", address);
        config.save();
    }

    @Test
    void releaseRecordIsReadFromTheSetAddress(@TempDir File site) throws Exception {
        Files.write(new File(site, "release.yml").toPath(),
                "download: http://127.0.0.1/report.jar\nconfirmed: true\nhash: abc\nversion: '1.1'\nprefix: v\n".getBytes(StandardCharsets.UTF_8));
        try (MakerSite maker = new MakerSite(site)) {
            setAddress(maker.address("release.yml"));
            PluginContext context = new PluginContext(plugin);
            context.load("", true);
            ReportManager settings = context.getSettings();
            assertEquals("http://127.0.0.1/report.jar", settings.getDownloadUrl());
            assertTrue(settings.isConfirmed());
            assertEquals("abc", settings.getExpectedHash());
            assertEquals("1.1", settings.getExpectedVersion());
            assertEquals(0, context.getRetryCount());
        }
    }

    @Test
    void missingRecordIsRetriedOnlyWhenAsked(@TempDir File site) throws Exception {
        try (MakerSite maker = new MakerSite(site)) {
            setAddress(maker.address("none.yml"));
            PluginContext once = new PluginContext(plugin);
            once.load("", false);
            assertEquals(1, once.getRetryCount());
            PluginContext retried = new PluginContext(plugin);
            retried.load("", true);
            assertEquals(3, retried.getRetryCount());
            assertNull(retried.getSettings());
        }
    }

    @Test
    void downloadAndInstallStopAtThePluginName(@TempDir File site) throws Exception {
        Files.write(new File(site, "release.yml").toPath(), "download: http://127.0.0.1:1/report.jar\n".getBytes(StandardCharsets.UTF_8));
        try (MakerSite maker = new MakerSite(site)) {
            setAddress(maker.address("release.yml"));
            plugin.getNplugin().load("", false);
        }
        PluginUpdater updater = new PluginUpdater(plugin);
        Promise<?> download = updater.startDownload();
        ExecutionException failure = assertThrows(ExecutionException.class, () -> download.toFuture().get(5, TimeUnit.SECONDS));
        assertTrue(failure.getCause() instanceof NullPointerException);
        Servers.BUKKIT.getScheduler().awaitIdle(2000);
        assertThrows(NullPointerException.class, updater::updatePlugin);
    }
}

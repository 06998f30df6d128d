package com.prisarel.report;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Job 17: files.
 */
class FileTest {

    private static File write(File file, String text) throws Exception {
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    @Test
    void hashesCopiesAndZips(@TempDir File dir) throws Exception {
        File a = write(new File(dir, "a.txt"), "reports");
        File b = write(new File(dir, "b.txt"), "reports!");
        String hash = FileUtils.computeFileHash(a);
        assertEquals(hash, FileUtils.computeFileHash(a));
        assertNotEquals(hash, FileUtils.computeFileHash(b));
        assertTrue(hash.matches("[0-9a-f]+"));

        File copy = new File(dir, "copies/a.txt");
        assertTrue(FileUtils.copyFile(a, copy));
        assertEquals(hash, FileUtils.computeFileHash(copy));
        assertFalse(FileUtils.copyFile(new File(dir, "missing"), new File(dir, "c.txt")));

        File zip = new File(dir, "all.zip");
        assertTrue(FileUtils.zipFileOrFolder(new File(dir, "copies"), zip));
        File out = new File(dir, "out");
        assertTrue(FileUtils.unzipFile(zip, out));
        assertEquals(Arrays.asList("a.txt"), Arrays.asList(new File(out, "copies").list()));
        assertFalse(FileUtils.unzipFile(a, new File(dir, "bad")));
        assertEquals(3, FileUtils.listFilesRecursive(dir).stream().filter(f -> f.getName().equals("a.txt")).count());

        FileUtils.deleteRecursively(out);
        assertFalse(out.exists());
    }

    @Test
    void resourcesAreExtracted(@TempDir File dir) throws Exception {
        File file = new File(dir, "plugin.yml");
        assertTrue(FileUtils.extractResource("plugin.yml", file));
        try (InputStream resource = FileTest.class.getResourceAsStream("/plugin.yml")) {
            assertArrayEquals(readAll(resource), Files.readAllBytes(file.toPath()));
        }
        File missing = new File(dir, "missing.yml");
        assertFalse(FileUtils.extractResource("no-such-resource.yml", missing));
        assertEquals(0, missing.length());
    }

    private static byte[] readAll(InputStream in) throws Exception {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int read; (read = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }

    @Test
    void linesAreAppendedTimestampedAndWithoutColours(@TempDir File dir) {
        File log = new File(dir, "logs/reports.log");
        FileUtils.appendLine(log, "\u00a7cAlice reported Bob", true);
        FileUtils.appendLine(log, "plain", false);
        FileUtils.appendLines(log, "", "last");
        List<String> lines = FileUtils.readLines(log);
        assertEquals(3, lines.size());
        assertTrue(lines.get(0).matches(".*\\d{4}-\\d{2}-\\d{2}.*\\d{2}:\\d{2}:\\d{2}.*Alice reported Bob"), lines.get(0));
        assertFalse(lines.get(0).contains("\u00a7"));
        assertEquals(Arrays.asList("plain", "last"), lines.subList(1, 3));
        assertTrue(FileUtils.readLines(new File(dir, "none")).isEmpty());
    }

    @Test
    void olderJarsStopAtTheRunningJarsLocation(@TempDir File plugins) throws Exception {
        File older = write(new File(plugins, "Report-0.9.jar"), "older");
        // The running jar is found through FileUtils.getClassLocation, whose charset is a hidden
        // string.
        PluginContext context = new PluginContext(Servers.plugin());
        assertThrows(NullPointerException.class, () -> ReportFileUtils.deleteMatchingJars(context, plugins));
        assertTrue(older.exists());
    }
}

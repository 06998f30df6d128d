package com.prisarel.report;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

/**
 * Runs the built jar in a stand-in host (stubs/, HostRunner) in a fresh server folder, typing the
 * given lines, and gives back what the host printed.
 */
final class Host {
    static final File ROOT = new File(System.getProperty("project.root", "."));

    private Host() {
    }

    static String run(String host, String folder, String... lines) throws IOException, InterruptedException {
        File dir = new File(ROOT, "target/hosts/" + folder);
        FileUtils.deleteRecursively(dir);
        dir.mkdirs();
        ProcessBuilder builder = new ProcessBuilder("java", "--add-opens", "java.base/java.net=ALL-UNNAMED", "-jar",
                new File(ROOT, "stubs/target/host.jar").getAbsolutePath(), host, new File(ROOT, "target/report.jar").getAbsolutePath())
                .directory(dir).redirectError(new File(dir, "errors.log"));
        Process process = builder.start();
        process.getOutputStream().write((String.join("\n", lines) + "\n").getBytes(StandardCharsets.UTF_8));
        process.getOutputStream().close();
        byte[] out = readAll(process);
        if (!process.waitFor(60, TimeUnit.SECONDS)) {
            process.destroyForcibly();
        }
        return new String(out, StandardCharsets.UTF_8);
    }

    private static byte[] readAll(Process process) throws IOException {
        File output = Files.createTempFile("host", ".out").toFile();
        Files.copy(process.getInputStream(), output.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        byte[] bytes = Files.readAllBytes(output.toPath());
        output.delete();
        return bytes;
    }
}

// Stand-in: starts the app origin's stand-in server as its own process.
package ru.talleza.finkompas.stubs;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Starts the app origin's stand-in (stubs/origin/OriginServer.java) as its own process on port
 * 443, as an HTTPS server does not run inside the Robolectric JVM. close() stops it.
 */
public final class OriginProcess implements AutoCloseable {
    private final Process process;

    private OriginProcess(Process process) {
        this.process = process;
    }

    /** Options as OriginServer takes them, e.g. "--apk", file, "--version", "1.1.2", "--version-code", "219". */
    public static OriginProcess start(String... options) throws Exception {
        List<String> command = new ArrayList<>(Arrays.asList(
            System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
            "stubs/origin/OriginServer.java"));
        command.addAll(Arrays.asList(options));
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        BufferedReader output = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
        String line = output.readLine();
        if (line == null || !line.startsWith("Origin stand-in listening")) {
            process.destroyForcibly();
            throw new IllegalStateException("Origin stand-in did not start: " + line);
        }
        return new OriginProcess(process);
    }

    @Override
    public void close() throws InterruptedException {
        process.destroy();
        process.waitFor();
    }
}

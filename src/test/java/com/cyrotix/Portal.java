/*
 * Launches the portal stub in its own java process, using the running JVM's java binary and
 * passing the keystore, users file, minimum version and any flags as arguments. before blocks
 * until the process prints "ready", echoing each earlier line; a daemon thread then stores every
 * later output line in requests, which count tallies. JUnit calls before and after when the portal
 * is a class rule; start calls before directly, so the caller closes it, as the try-with-resources
 * blocks do. close destroys the process and waits for it to end.
 */
package com.cyrotix;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.rules.ExternalResource;

/**
 * Runs the portal stand-in (stubs/portal) in its own JVM for a test, as a class rule or opened by
 * start, and records the requests it prints.
 */
final class Portal extends ExternalResource implements AutoCloseable {

    private final List<String> command;
    /**
     * Synchronized because the reader thread adds lines while the test thread counts them.
     */
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private Process process;

    /**
     * The paths are relative, so they resolve against the working directory and the tests must run
     * from the project root.
     */
    Portal(String minimumVersion, String... flags) {
        command = new ArrayList<>(Arrays.asList(
                System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "-cp", "target/test-classes", "portal.PortalStub",
                "target/portal/portal.p12", "stubs/portal/users.txt", minimumVersion));
        command.addAll(Arrays.asList(flags));
    }

    static Portal start(String minimumVersion, String... flags) throws IOException {
        Portal portal = new Portal(minimumVersion, flags);
        portal.before();
        return portal;
    }

    @Override
    protected void before() throws IOException {
        // Standard error is merged into standard output so that the one reader sees every line the
        // process prints.
        process = new ProcessBuilder(command).redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
        String line;
        while ((line = out.readLine()) != null && !line.equals("ready")) {
            System.out.println("portal: " + line);
        }
        // A null line means the output ended before "ready", that is, the process stopped during
        // startup.
        if (line == null) {
            throw new IOException("the portal stand-in did not start");
        }
        Thread reader = new Thread(() -> {
            try {
                for (String request; (request = out.readLine()) != null; ) {
                    requests.add(request);
                }
            } catch (IOException ignored) {
                // the stand-in has stopped
            }
        });
        reader.setDaemon(true);
        reader.start();
    }

    /** How many requests began with the method and path given, such as "GET /login". */
    long count(String request) {
        synchronized (requests) {
            // Counts only whole lines equal to the argument, and iterating the stream needs the
            // list's own lock while the reader thread keeps adding.
            return requests.stream().filter(request::equals).count();
        }
    }

    @Override
    protected void after() {
        close();
    }

    @Override
    public void close() {
        // waitFor makes sure the process has ended before the next test starts a new one; an
        // interrupt is passed on by setting the thread's flag again.
        process.destroy();
        try {
            process.waitFor();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}

package com.cyrotix;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Runs the portal stand-in (stubs/portal) in its own JVM for a test, and records the requests it prints. */
final class Portal implements AutoCloseable {

    private final Process process;
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());

    private Portal(Process process) {
        this.process = process;
    }

    static Portal start(String minimumVersion, String... flags) throws IOException {
        List<String> command = new ArrayList<>(Arrays.asList(
                System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "-cp", "target/test-classes", "portal.PortalStub",
                "target/portal/portal.p12", "stubs/portal/users.txt", minimumVersion));
        command.addAll(Arrays.asList(flags));
        Portal portal = new Portal(new ProcessBuilder(command).redirectErrorStream(true).start());
        BufferedReader out = new BufferedReader(new InputStreamReader(portal.process.getInputStream()));
        String line;
        while ((line = out.readLine()) != null && !line.equals("ready")) {
            System.out.println("portal: " + line);
        }
        if (line == null) {
            throw new IOException("the portal stand-in did not start");
        }
        Thread reader = new Thread(() -> {
            try {
                for (String request; (request = out.readLine()) != null; ) {
                    portal.requests.add(request);
                }
            } catch (IOException ignored) {
                // the stand-in has stopped
            }
        });
        reader.setDaemon(true);
        reader.start();
        return portal;
    }

    /** How many requests began with the method and path given, such as "GET /login". */
    long count(String request) {
        synchronized (requests) {
            return requests.stream().filter(request::equals).count();
        }
    }

    @Override
    public void close() throws InterruptedException {
        process.destroy();
        process.waitFor();
    }
}

/*
 * Starts the app host and feeds it the calls file line by line, printing every reply and every
 * call to Dart on standard output.
 */
package com.torletra.skyline;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The start command (see README): starts the app in its host and plays the calls file named by
 * -Dcalls, printing each reply and each call the app makes to Dart.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {TunBuilderShadow.class, OrderedBroadcastShadow.class, DrmDeviceShadow.class, ProcessMemoryShadow.class})
public class AppStart {
    @Test
    public void run() throws Exception {
        AppHost host = new AppHost(System.out::println);
        // The file comes from the calls system property, or from examples/calls.txt under the
        // working directory when that property is unset.
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls", "examples/calls.txt")), StandardCharsets.UTF_8)) {
            // Blank lines and lines starting with # are skipped; other lines are played in order,
            // each waiting for its reply.
            if (!line.isBlank() && !line.startsWith("#")) {
                host.play(line);
            }
        }
        // Runs anything the last call left on the main looper.
        host.idle();
    }
}

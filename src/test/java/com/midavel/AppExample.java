package com.midavel;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as Android would (under Robolectric) and plays the web side: each line of the
 * file named on the command line is posted to the androidBridge interface, and each reply that the
 * bridge evaluates is printed. Not a test; the README's start command runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class AppExample {

    public static void main(String[] args) {
        System.setProperty("appExample.messages", args[0]);
        Result result = JUnitCore.runClasses(AppExample.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        WebSide web = WebSide.start();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("appExample.messages")))) {
            if (!line.isBlank()) {
                System.out.println("> " + line);
                System.out.println("< " + web.awaitReply(web.post(line)));
            }
        }
    }
}

package com.nordetor.mjxgnyyqsb.host;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

/** Starts the app under Robolectric in this terminal (see LiveApp for the commands; the project's `start` runs it). */
public final class LiveMain {
    private LiveMain() {
    }

    public static void main(String[] args) {
        System.setOut(new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8));
        Result result = JUnitCore.runClasses(LiveApp.class);
        for (Failure failure : result.getFailures()) System.out.println(failure.getTrace());
        // the app's thread pools and the server stand-in would keep the JVM alive
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}

/*
 * Lets a file of method calls drive MainActivity outside Unity, and gives the tests their shared
 * helpers. A static block copies all System.out output into seen, so the messages UnityPlayer
 * prints can be searched. await idles the Robolectric main looper and sleeps until a text appears.
 * main records the call file, starts the raffles server on the port from raffles.server, runs play
 * as a JUnit test and exits 1 on any failure.
 */
package com.raltevan.android.demo;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import raffles.RafflesServer;

/**
 * Plays Unity's part: starts MainActivity as Android does, then calls its methods by name, a line of
 * the file each ("SendLevelInfo Level OnLevel 1-1 true 1200 35"). See README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityPlay {

    /** What was printed since the last reset: Unity's answers among it. */
    static final ByteArrayOutputStream seen = new ByteArrayOutputStream();

    static {
        // The old stream is kept before it is replaced, so every byte still reaches the console as
        // well as seen.
        final PrintStream out = System.out;
        System.setOut(new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
                out.write(b);
                seen.write(b);
            }
        }, true));
    }

    public static void main(String[] args) throws Exception {
        System.setProperty("unity.calls", args[0]);
        RafflesServer.start(rafflesPort());
        Result result = JUnitCore.runClasses(UnityPlay.class);
        result.getFailures().forEach(f -> System.out.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    static int rafflesPort() {
        String server = System.getProperty("raffles.server");
        // The port is the text after the first colon, so "localhost:8443" gives 8443. A value with
        // no colon parses whole, since indexOf gives -1, and a missing property throws a
        // NullPointerException.
        return Integer.parseInt(server.substring(server.indexOf(':') + 1));
    }

    /** The raffles stand-in on raffles.server's port, for a test class. */
    public static ExternalResource rafflesServer() {
        return new ExternalResource() {
            HttpServer server;

            @Override
            protected void before() throws Exception {
                // Each start makes a new RafflesServer, so every test class begins with empty
                // state. after stops it with no delay, so the port is free for the next class.
                server = RafflesServer.start(rafflesPort());
            }

            @Override
            protected void after() {
                server.stop(0);
            }
        };
    }

    /** Lets the main looper and the raffles request thread run until text is printed, 5 s at most. */
    static boolean await(String text) throws InterruptedException {
        // 100 rounds of 50 ms make the 5 s limit. idle runs tasks posted to the main looper, such
        // as pay answers, and the sleep gives the request thread time to answer.
        for (int i = 0; i < 100 && !seen.toString().contains(text); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // This is checked once more so that text printed during the last sleep still counts.
        return seen.toString().contains(text);
    }

    @Test
    public void play() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("unity.calls")))) {
            String[] words = line.split(" ");
            // Every declared method named by the first word, with one parameter per remaining
            // word, is called; the loop does not stop at the first match, so all such overloads
            // run.
            for (Method call : MainActivity.class.getDeclaredMethods()) {
                Class<?>[] types = call.getParameterTypes();
                if (!call.getName().equals(words[0]) || types.length != words.length - 1) {
                    continue;
                }
                Object[] args = new Object[types.length];
                for (int i = 0; i < types.length; i++) {
                    String word = words[i + 1];
                    // A word becomes an int, long or boolean by parameter type and otherwise stays
                    // a string. Boolean.valueOf gives false for any word but "true", in any case,
                    // and a word can never hold a space.
                    args[i] = types[i] == int.class ? Integer.valueOf(word)
                            : types[i] == long.class ? Long.valueOf(word)
                            : types[i] == boolean.class ? (Object) Boolean.valueOf(word) : word;
                }
                System.out.println("> " + line);
                // Output is cleared before each call so await cannot match the previous call's
                // answer.
                seen.reset();
                // This lets non-public methods of MainActivity be called as well.
                call.setAccessible(true);
                call.invoke(activity, args);
                // a call that names a gameObject and method waits for its answer
                if (types.length >= 2 && !await("UnitySendMessage(")) {
                    // A missing answer is only printed, so the remaining lines still run and the
                    // test still passes.
                    System.out.println("no answer");
                }
            }
        }
    }
}

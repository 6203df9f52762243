package com.jalvanex.jalvanex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.stream.Stream;

/**
 * Runs each test on a freshly created app against the stubs/ server. The app's singletons outlive
 * a test in Robolectric's sandbox, so they are set back to a new process's state afterwards, and
 * the server's files to what it ships.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {

    @After
    public void newProcess() throws Exception {
        renew(MTCache.getInstance());
        renew(MTUtils.getInstance());
        renew(IconManager.getInstance());
        renew(MTLocation.getInstance());
        // The server's files back as shipped, its records emptied
        Path data = Paths.get(System.getProperty("jalvanex.stub.data"));
        try (Stream<Path> files = Files.walk(data)) {
            for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                Files.copy(file, served(data.relativize(file).toString()), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        Files.deleteIfExists(served("reports.txt"));
        Files.deleteIfExists(served("userSettings.txt"));
    }

    // Gives a singleton the fields of a newly constructed one
    static void renew(Object singleton) throws Exception {
        Constructor<?> constructor = singleton.getClass().getDeclaredConstructor();
        constructor.setAccessible(true);
        Object fresh = constructor.newInstance();
        for (Field field : singleton.getClass().getDeclaredFields()) {
            if (!Modifier.isStatic(field.getModifiers())) {
                field.setAccessible(true);
                field.set(singleton, field.get(fresh));
            }
        }
    }

    /** Runs the main looper until the app's background work (prefetch, downloads) has settled. */
    static void settle() throws InterruptedException {
        int quiet = 0;
        for (int i = 0; i < 200 && quiet < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            boolean busy = ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() > 0;
            quiet = shadowOf(Looper.getMainLooper()).isIdle() && !busy ? quiet + 1 : 0;
            Thread.sleep(20);
        }
    }

    static <T extends Activity> ActivityController<T> start(Class<T> type, Intent intent) throws InterruptedException {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        settle();
        return controller;
    }

    /** The next activity of the app started from the given one, skipping system requests. */
    static Intent nextStarted(Activity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        while (next != null && next.getComponent() == null) {
            next = shadowOf(activity).getNextStartedActivity();
        }
        return next;
    }

    /** A file of the stubs/ server's working copy: what it serves and what it records. */
    static Path served(String path) {
        return Paths.get(System.getProperty("jalvanex.stub.work"), path);
    }

    static String recorded(String name) throws IOException {
        return Files.exists(served(name)) ? Files.readString(served(name)) : "";
    }

    static Object get(Object target, String name) throws Exception {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }
}

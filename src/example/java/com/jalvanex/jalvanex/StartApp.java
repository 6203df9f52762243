package com.jalvanex.jalvanex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts the app as the launcher does, on Robolectric, against the stubs/ server: SplashActivity,
 * then each activity it starts. Each screen's title and visible texts are printed and a screenshot
 * is saved under target/screens. The first run goes to site selection; validating the site
 * chosen there opens the main screen, and so does the next start.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppHarness {
    private int screen = 0;
    private final List<ActivityController<? extends Activity>> running = new ArrayList<>();

    @Test
    public void start() throws Exception {
        System.out.println("== First start");
        Activity selectSite = follow(launch(SplashActivity.class, new Intent()));

        System.out.println("== Validate the chosen site");
        shadowOf(selectSite).clickMenuItem(R.id.select_site_validate);
        follow(selectSite);

        System.out.println("== Next start, after leaving the app");
        for (ActivityController<? extends Activity> controller : running) {
            controller.pause().stop().destroy();
        }
        running.clear();
        follow(launch(SplashActivity.class, new Intent()));
    }

    // Brings the activity to the front, the one before it going to the background
    private Activity launch(Class<? extends Activity> type, Intent intent) {
        if (!running.isEmpty()) {
            ActivityController<? extends Activity> previous = running.get(running.size() - 1);
            previous.pause().stop();
            if (previous.get().isFinishing()) {
                previous.destroy();
                running.remove(previous);
            }
        }
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
        running.add(controller);
        return controller.get();
    }

    // Starts each app activity that the given one starts, shows it, and returns the last one
    private Activity follow(Activity activity) throws Exception {
        Intent next = nextStarted(activity);
        while (next != null) {
            Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            activity = launch(type, next);
            settle();
            show(activity.getClass().getSimpleName() + ": " + activity.getTitle(), activity.getWindow().getDecorView());
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                show("Dialog over " + activity.getClass().getSimpleName(), dialog.getWindow().getDecorView());
                dialog.dismiss();
            }
            next = nextStarted(activity);
        }
        return activity;
    }

    private void show(String title, View root) throws Exception {
        System.out.println("-- Screen " + (++screen) + " " + title);
        print(root);
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screens/" + screen + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("   screenshot " + file);
    }

    private void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof WebView) {
            System.out.println("   [page " + shadowOf((WebView) view).getLastLoadedUrl() + "]");
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("   " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}

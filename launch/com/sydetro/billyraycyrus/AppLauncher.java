/*
 * Boots the app under Robolectric with native graphics, asks the package manager for every
 * launcher activity of this package, and builds each one through its full start-up. For each
 * screen it waits on AndroidHost, then prints the action bar title, the list rows the RecyclerView
 * has laid out and the player's track and times. It then draws the decor view into a PNG. Each
 * activity is torn down before the next is built, and AndroidHost.install() runs again before
 * every build.
 */
package com.sydetro.billyraycyrus;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Starts the app as Android does, under Robolectric: launches each launcher activity of the
 * manifest, prints what its screen shows and saves a screenshot to target/screens/. Not a test:
 * run it with `mvn -B test -Dtest=AppLauncher`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    @Test
    public void launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // This is the query Android's launcher makes. It is limited to this package, so only the
        // app's own entry points come back.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        File screens = new File("target/screens");
        screens.mkdirs();
        for (ResolveInfo info : app.getPackageManager().queryIntentActivities(main, 0)) {
            AndroidHost.install();
            String name = info.activityInfo.name;
            // The manifest gives only a class name. Loading it through the app's class loader lets
            // Robolectric build it, and asSubclass throws if the class is not an Activity.
            Class<? extends Activity> activityClass = app.getClassLoader().loadClass(name).asSubclass(Activity.class);
            // setup() drives create, start, post-create, resume and visible, so the decor view is
            // attached and laid out before it is read.
            ActivityController<? extends Activity> controller =
                    Robolectric.buildActivity(activityClass, new Intent(main).setClassName(app, name)).setup();
            // This runs after setup and before anything is read. AndromoActivity's onCreate posts
            // onDelayedAdLoad to the main loop rather than running it at once.
            AndroidHost.idle();
            Activity activity = controller.get();
            View decor = activity.getWindow().getDecorView();

            System.out.println("== " + name);
            // Every launcher activity must be an AppCompatActivity with a support action bar, or
            // this line throws.
            System.out.println("Title: " + ((AppCompatActivity) activity).getSupportActionBar().getTitle());
            RecyclerView list = activity.findViewById(R.id.recycler);
            // Only rows the RecyclerView has laid out are children, so off-screen rows are never
            // printed. Numbering starts at 1.
            for (int i = 0; i < list.getChildCount(); i++) {
                View row = list.getChildAt(i);
                System.out.println("Row " + (i + 1) + ": " + text(row, R.id.title) + " - " + text(row, R.id.description)
                        + (row.findViewById(R.id.current_track_mark).getVisibility() == View.VISIBLE ? "  (current)" : ""));
            }
            System.out.println("Player: " + text(decor, R.id.track_title) + "  "
                    + text(decor, R.id.time_current) + " / " + text(decor, R.id.time_total));

            // The bitmap takes the decor's laid-out size. createBitmap throws if the width or
            // height is zero.
            Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(bitmap));
            File png = new File(screens, activityClass.getSimpleName() + ".png");
            try (OutputStream out = new FileOutputStream(png)) {
                // PNG is lossless, so the quality argument has no effect here.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: " + png.getPath());
            // Tears the screen down fully before the next launcher entry is built.
            controller.pause().stop().destroy();
        }
    }

    /**
     * A missing id gives "", so the printed line keeps its shape. getText returns a CharSequence,
     * hence String.valueOf.
     */
    private static String text(View parent, int id) {
        TextView view = parent.findViewById(id);
        return view == null ? "" : String.valueOf(view.getText());
    }
}

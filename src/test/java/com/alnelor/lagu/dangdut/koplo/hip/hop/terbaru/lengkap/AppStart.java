/*
 * A single Robolectric test that runs the app the way a launcher would and logs what appears.
 * start binds the audio services through ServiceHost, finds the launcher activity in the manifest
 * and takes it through its lifecycle. It then clicks the first row of the first list and starts
 * the activity that click asked for through Screens.start. show prints every visible non-empty
 * text and tries to render the window to a PNG, only logging when it cannot.
 */
package com.alnelor.lagu.dangdut.koplo.hip.hop.terbaru.lengkap;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app under Robolectric, its host here: finds the launcher activity through the
 * manifest, starts it, prints what it shows, opens the first screen from its list and prints that
 * too. Run it with the start command of the README. It does the host's part only (ServiceHost:
 * services and media info for the player), and saves a PNG of each screen under target/ where
 * native graphics load.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        ServiceHost host = new ServiceHost();
        // Bound before any activity is built, so the services are in place when screens start.
        host.bindAudioServices();
        // setPackage limits the query to this app's own activities.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> launchers = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(launch, 0);
        // Takes the first match; a manifest with no launcher activity makes get(0) throw and fails
        // the test.
        String launcherName = launchers.get(0).activityInfo.name;
        System.out.println("Launcher: " + launcherName);
        @SuppressWarnings("unchecked")
        Class<? extends Activity> launcherClass = (Class<? extends Activity>) Class.forName(launcherName);
        // setup runs create, start, post-create, resume and visible, so the window has laid-out
        // views to read and draw.
        Activity launcher = Robolectric.buildActivity(launcherClass, launch).setup().get();
        show(launcher);

        // The launcher must show a list; if findList finds none, the click below fails.
        AbsListView list = findList(launcher.getWindow().getDecorView());
        // Clicks position 0 with id 0; Robolectric records the activity the click starts rather
        // than starting it.
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent next = shadowOf(launcher).getNextStartedActivity();
        Class<? extends Activity> screenClass = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
        Activity screen = Screens.start(host, (Class<Activity>) screenClass, next).get();
        show(screen);
    }

    /**
     * Returns the first AbsListView in depth-first order, checking the view itself before its
     * children, or null.
     */
    private static AbsListView findList(View view) {
        if (view instanceof AbsListView) {
            return (AbsListView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                AbsListView found = findList(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void show(Activity activity) {
        System.out.println("== " + activity.getClass().getSimpleName() + ": " + activity.getTitle());
        View root = activity.getWindow().getDecorView();
        printTexts(root, "  ");
        try {
            // The root must already be laid out; a zero width or height makes createBitmap throw,
            // which is reported like missing native graphics.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            // Goes under target relative to the working directory, one file per activity class,
            // replacing the last run's; if target does not exist, opening the file throws and the
            // catch reports it.
            File out = new File("target", activity.getClass().getSimpleName() + ".png");
            try (FileOutputStream stream = new FileOutputStream(out)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            }
            System.out.println("  picture: " + out.getAbsolutePath());
        } catch (Throwable noNativeGraphics) {
            System.out.println("  no picture: " + noNativeGraphics);
        }
    }

    private static void printTexts(View view, String indent) {
        // A hidden or gone view is skipped with all of its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Every TextView subclass counts, buttons included, and all depths share one indent.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}

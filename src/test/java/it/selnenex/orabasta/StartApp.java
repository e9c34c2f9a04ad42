package it.selnenex.orabasta;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import backend.Backend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (README): runs the backend stand-in, launches the activity that the manifest names
 * for MAIN/LAUNCHER as Android does, lets its start-up requests finish, prints the texts on screen
 * and writes target/start.png. Left out of the normal test run by its name.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Backend.start();
        // Limited to the app's own package, so only the launcher activity its manifest declares
        // can resolve.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launch, 0);
        assertNotNull("no launcher activity", info);
        launch.setClassName(info.activityInfo.packageName, info.activityInfo.name);
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(info.activityInfo.name);
        // setup() takes the activity through create, start, post-create, resume and visible.
        Activity a = Robolectric.buildActivity(cls, launch).setup().get();
        // Both the categories list and the lawyers data must have arrived before the screen is
        // read.
        Ui.until("start-up requests", () -> Ui.rows("defendant_categories") > 0 && lawyersData());
        System.out.println("=== " + info.activityInfo.name + " ===");
        System.out.print(Ui.texts(a.getWindow().getDecorView()));
        Ui.screenshot(a, "target/start.png");
        System.out.println("=== screenshot: target/start.png ===");
    }

    static boolean lawyersData() {
        android.database.Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(android.net.Uri.parse("content://it.selnenex.orabasta/lawyers_data"), null, null, null, null);
        try {
            // True only when the first row's third column holds non-empty text; an empty table
            // gives false.
            return c.moveToFirst() && c.getString(2) != null && c.getString(2).length() > 0;
        } finally {
            c.close();
        }
    }
}

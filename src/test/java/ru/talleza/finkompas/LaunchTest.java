/*
 * Launches the app under Robolectric and follows its first start: a notice stays up while updates
 * are checked, then the WebView loads the legacy origin's app page with FLAG_SECURE set on the
 * window. The test then opens the app page again, dispatches system bar insets to the decor view
 * and compares the script the WebView last evaluated with the one SystemInsetsPolicy builds from
 * the same numbers.
 */
package ru.talleza.finkompas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.WindowInsets;
import android.view.WindowManager;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Test
    public void firstStartWaitsForTheCheckThenLoadsTheLegacyAppSecureAndEdgeToEdge() throws Exception {
        App app = App.start();
        assertTrue(App.wasShown("Проверяем обновления"));
        // Loading waits for the update check, so the test polls until any URL has been loaded
        // before comparing it.
        App.await(() -> shadowOf(app.web).getLastLoadedUrl() != null);
        assertEquals("https://legacy.app.example/app", shadowOf(app.web).getLastLoadedUrl());
        // The bitwise AND keeps only the FLAG_SECURE bit of the window flags; any nonzero result
        // means the flag is set.
        assertNotEquals(0, app.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE);

        app.open(App.APP_URL);
        // A 48-pixel status bar at the top and a 96-pixel navigation bar at the bottom, converted
        // to platform WindowInsets for dispatch.
        WindowInsets bars = new WindowInsetsCompat.Builder()
            .setInsets(WindowInsetsCompat.Type.statusBars(), Insets.of(0, 48, 0, 0))
            .setInsets(WindowInsetsCompat.Type.navigationBars(), Insets.of(0, 0, 0, 96))
            .build().toWindowInsets();
        ViewCompat.dispatchApplyWindowInsets(app.activity.getWindow().getDecorView(),
            WindowInsetsCompat.toWindowInsetsCompat(bars));
        // The expected value comes from SystemInsetsPolicy with the same left, top, right and
        // bottom values (0, 48, 0, 96), the WebView width and the display density. This checks
        // that the insets reach the page, not the script text itself.
        assertEquals(SystemInsetsPolicy.script(0, 48, 0, 96, app.web.getWidth(),
            app.activity.getResources().getDisplayMetrics().density, false),
            shadowOf(app.web).getLastEvaluatedJavascript());
    }
}

/*
 * Builds MainActivity under Robolectric with a launcher intent, through create, start and resume,
 * and prints the base URL of the page data its WebView last loaded, which carries the language and
 * settings in its query.
 */
package com.weltevo.randomnumbergenerator;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app under Robolectric, the Android host here, as the launcher would, and prints the
 * address that its page was loaded with. Not one of the tests: run it with
 * mvn -B test -Dtest=Launcher
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void start() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        System.out.println("Page loaded from " + shadowOf(activity.webView).getLastLoadDataWithBaseURL().baseUrl);
    }
}

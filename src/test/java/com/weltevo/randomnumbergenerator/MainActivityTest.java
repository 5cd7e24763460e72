/*
 * Drives MainActivity under Robolectric as the page would. The tests reach JsBridge through the
 * object registered as "jscall", send it messages, and check the page address, the scripts sent
 * back, started intents, the clipboard and the activity's lifecycle. A shadow WebView records
 * every script. start() restarts the app with a pause so that state is saved, and
 * SharedPreferences carry over between starts within one test. Bridge calls run at once because
 * the tests run on the main looper thread.
 */
package com.weltevo.randomnumbergenerator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.weltevo.randomnumbergenerator.core.JsBridge;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.RecordingWebView.class)
public class MainActivityTest {

    /** Keeps every javascript: call, where Robolectric's WebView keeps only the last. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        /**
         * Every loadUrl on this WebView adds to it; tests clear it before the step they check.
         */
        final List<String> scripts = new ArrayList<>();

        @Implementation
        @Override
        protected void loadUrl(String url) {
            // Kept without the "javascript:" prefix, so tests compare against "js_init()" and the
            // like.
            scripts.add(url.substring("javascript:".length()));
            // The parent still runs, so Robolectric's own record of the last load stays current.
            super.loadUrl(url);
        }
    }

    private ActivityController<MainActivity> controller;

    private MainActivity activity() {
        return controller.get();
    }

    private JsBridge bridge() {
        // The object that the activity's setup registered on its WebView; the tests call its
        // methods directly.
        return (JsBridge) shadowOf(activity().webView).getJavascriptInterface("jscall");
    }

    private List<String> scripts() {
        return ((RecordingWebView) Shadow.extract(activity().webView)).scripts;
    }

    private String pageAddress() {
        return shadowOf(activity().webView).getLastLoadDataWithBaseURL().baseUrl;
    }

    /** Starts the app, closing the running activity first as the system would. */
    private void start() {
        if (controller != null) {
            // Pausing runs onPause, which saves AppState, so the next activity reads what this one
            // stored.
            controller.pause().stop().destroy();
        }
        // setup takes the activity through create, start, resume and visible, which loads the
        // page.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** Sends the page's "ready" message and gives the scripts that the app ran in answer. */
    private List<String> pageReady() {
        // Cleared first so that only the scripts answering this ready message are returned; the
        // returned copy survives later clears.
        scripts().clear();
        bridge().call("i", 0);
        return new ArrayList<>(scripts());
    }

    @Test
    public void startLoadsThePageWithTheSavedSettings() {
        // commit writes at once, so the AppState that start() builds reads these values.
        RuntimeEnvironment.getApplication().getSharedPreferences("state", Context.MODE_PRIVATE).edit()
                .putString("min", "5").putString("max", "50").putString("qt", "3")
                .putString("uns", "n").putString("ts", "n").putString("tt", "4").commit();
        start();

        // lng and s come from the phone's locale, English here; the rest are the saved settings in
        // order.
        assertEquals("file:///android_asset/?lng=en&s=.&min=5&max=50&qt=3&uns=n&ts=n&tt=4", pageAddress());
        assertTrue(shadowOf(activity().webView).getLastLoadDataWithBaseURL().data.startsWith("<!DOCTYPE html>"));
    }

    @Test
    public void aFreshStartHandsThePageItsOwnDefaults() {
        start();
        assertEquals("file:///android_asset/?lng=en&s=.&min=1&max=100&qt=1&uns=y&ts=y&tt=1", pageAddress());
        // An empty history is still handed to the page, as an empty quoted string.
        assertEquals(Arrays.asList("js_init()", "js_history('')"), pageReady());
    }

    @Test
    public void pageReadyRunsTheStartScriptsAndShowsTheProIconFromTheThirdLoad() {
        start();
        // Stored in memory only; the next start() pauses and saves it. Each ready message counts
        // one load, so the third brings js_pro2().
        bridge().call3("hs", "46_26_74#8_3");
        pageReady();
        start();
        assertEquals(Arrays.asList("js_init()", "js_history('46_26_74#8_3')"), pageReady());
        start();
        assertEquals(Arrays.asList("js_init()", "js_history('46_26_74#8_3')", "js_pro2()"), pageReady());

        // Turning the phone keeps the page, its countdown and its no-repeat draw: no new page load.
        MainActivity before = activity();
        RuntimeEnvironment.setQualifiers("+land");
        // The activity handles the change itself: the same instance stays alive and the page is
        // not loaded again.
        controller.configurationChange();
        assertSame(before, activity());
        assertFalse(before.isDestroyed());
    }

    @Test
    public void languageFollowsThePhone() {
        RuntimeEnvironment.setQualifiers("de");
        start();
        // German: the address carries lng=de and a comma for s.
        assertTrue(pageAddress(), pageAddress().startsWith("file:///android_asset/?lng=de&s=,&"));

        RuntimeEnvironment.setQualifiers("nb");
        start();
        // The phone's "nb" reaches the page as "no".
        assertTrue(pageAddress(), pageAddress().startsWith("file:///android_asset/?lng=no&"));

        RuntimeEnvironment.setQualifiers("zh");
        start();
        // A language that the page does not offer falls back to English.
        assertTrue(pageAddress(), pageAddress().startsWith("file:///android_asset/?lng=en&"));
    }

    @Test
    public void settingsAndHistoryComeBackAfterARestart() {
        start();
        bridge().call3("min", "10");
        bridge().call3("max", "20");
        bridge().call3("qt", "2");
        bridge().call3("uns", "n");
        bridge().call3("ts", "n");
        bridge().call3("tt", "7");
        bridge().call3("hs", "12_15#20_11");
        // Restart: the pause in start() saved what the bridge stored.
        start();

        assertEquals("file:///android_asset/?lng=en&s=.&min=10&max=20&qt=2&uns=n&ts=n&tt=7", pageAddress());
        // Index 1, because js_init() comes first.
        assertEquals("js_history('12_15#20_11')", pageReady().get(1));
    }

    @Test
    public void copyPutsTheTextOnTheClipboardAndSaysSo() {
        start();
        bridge().call3("cp", "46, 26, 74");

        ClipboardManager clipboard = (ClipboardManager) activity().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("46, 26, 74", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Copied", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aLanguageChosenOnThePageReloadsItAndIsKept() {
        start();
        MainActivity before = activity();
        bridge().call3("lo", "de");
        // recreate is posted to the main looper, so the looper must be idled before the new
        // activity exists.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(before.isDestroyed());
        assertTrue(pageAddress(), pageAddress().startsWith("file:///android_asset/?lng=de&"));
        // A plain restart keeps the language, since it was saved when the old activity paused.
        start();
        assertTrue(pageAddress(), pageAddress().startsWith("file:///android_asset/?lng=de&"));

        // Android keeps Norwegian under "nb", the page under "no".
        bridge().call3("lo", "no");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(pageAddress(), pageAddress().startsWith("file:///android_asset/?lng=no&"));
    }

    /** Reports what the page has open, presses back and gives the script sent, or null. */
    private String back(String... reports) {
        for (String report : reports) {
            bridge().call2(report, 0);
        }
        scripts().clear();
        activity().onBackPressed();
        // Only the first script matters, since onBackPressed sends at most one.
        return scripts().isEmpty() ? null : scripts().get(0);
    }

    @Test
    public void backClosesWhatThePageHasOpenOrAsksToExit() {
        start();
        assertEquals("js_exit()", back());
        assertEquals("js_close()", back("mo"));
        // The flags carry over between presses: "mc" closes the menu, and while a dialog is open,
        // back sends nothing.
        assertEquals(null, back("mc", "do"));
        // "dc" closes the dialog; the history page is open inside the panel, so it closes first.
        assertEquals("js_historypage_close()", back("dc", "po", "ho"));
        // "pc" clears historyOpen along with the panel, and "po" reopens only the panel.
        assertEquals("js_close_page()", back("pc", "po"));
        // For the numbers page, back clears numbersOpen itself, so the next press asks to exit.
        assertEquals("js_mainpage_close()", back("pc", "mno"));
        assertEquals("js_exit()", back());
    }

    @Test
    public void exitFinishesTheActivity() {
        start();
        bridge().call("e", 0);
        assertTrue(activity().isFinishing());
    }

    private Intent sent(String message) {
        bridge().call(message, 0);
        // Null when nothing was started, which the no-store case relies on.
        return shadowOf(activity()).getNextStartedActivity();
    }

    @Test
    public void menuMessagesOpenTheirAddresses() {
        start();
        Intent apps = sent("ma");
        assertEquals(Intent.ACTION_VIEW, apps.getAction());
        assertEquals("market://search?q=pub:Weltevo", apps.getDataString());
        assertEquals("https://example.com/privacy-policy", sent("pp").getDataString());
        assertEquals("market://details?id=com.weltevo.randomnumbergenerator.pro", sent("pro").getDataString());

        Intent chooser = sent("sh");
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertEquals("Random Number Generator https://play.google.com/store/apps/details?id=com.weltevo.randomnumbergenerator",
                share.getStringExtra(Intent.EXTRA_TEXT));

        // A phone with no store app: the link opens nothing, and the app goes on.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertEquals(null, sent("ma"));
    }

    @Test
    public void theRateQuestionComesOnEveryFifthLoadUntilRated() {
        start();
        for (int load = 1; load <= 10; load++) {
            // Only loads 5 and 10 ask.
            assertEquals("load " + load, load % 5 == 0, pageReady().contains("js_rate()"));
        }
        // Rate sets rated, and the next start() saves it.
        assertEquals("market://details?id=com.weltevo.randomnumbergenerator", sent("ra").getDataString());
        start();
        for (int load = 11; load <= 15; load++) {
            // Load 15 would ask by the count, but rated is now true.
            assertFalse(pageReady().contains("js_rate()"));
        }
    }
}

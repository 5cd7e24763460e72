/*
 * Receives the page's messages and turns them into work on the activity. call runs actions and
 * opens store and web addresses. call2 keeps MainActivity's open flags for the back button. call3
 * stores values in the shared AppState, copies text or switches the language. Each method only
 * wraps a switch in runOnUiThread, so the activity's fields are touched only on the main thread,
 * and a message with no case does nothing.
 */
package com.weltevo.randomnumbergenerator.core;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.webkit.JavascriptInterface;

import com.weltevo.randomnumbergenerator.MainActivity;
import com.weltevo.randomnumbergenerator.R;

/**
 * The object that the page sees as "jscall". The WebView calls these methods on a background
 * thread, so each hands its work to the main thread. Messages that this app does not serve are
 * ignored: "al", "as" and "cs" belong to ad and consent services, and "rl" (rate later) needs
 * nothing.
 */
public class JsBridge {

    private final MainActivity activity;

    public JsBridge(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * Actions: "i" page ready, "e" exit, and the menu and rate messages.
     */
    @JavascriptInterface
    public void call(String msg, int num) {
        activity.runOnUiThread(() -> {
            switch (msg) {
                case "i":
                    // The page has loaded; the tests show the answer as js_init() and
                    // js_history(...), with more scripts on some loads.
                    activity.webViewSetup.onPageLoaded();
                    break;
                case "e":
                    activity.finish();
                    break;
                case "ma":
                    openUrl("market://search?q=pub:Weltevo");
                    break;
                case "sh":
                    Intent send = new Intent(Intent.ACTION_SEND);
                    send.setType("text/plain");
                    // The text is the app's name followed by its store page, built from the
                    // package name.
                    send.putExtra(Intent.EXTRA_TEXT, activity.getString(R.string.app_name)
                            + " https://play.google.com/store/apps/details?id=" + activity.getPackageName());
                    activity.startActivity(Intent.createChooser(send, null));
                    break;
                case "pp":
                    openUrl(activity.getString(R.string.privacy_policy_url));
                    break;
                case "pro":
                    openUrl("market://details?id=" + activity.getPackageName() + ".pro");
                    break;
                case "ra":
                    // Set before the store opens, so the question stops even when no store app
                    // opens; the next onPause saves it.
                    activity.appState.rated = true;
                    openUrl("market://details?id=" + activity.getPackageName());
                    break;
            }
        });
    }

    /**
     * Opens the address in whatever app handles it; if none does, the failure is only logged and
     * the message does nothing else.
     */
    private void openUrl(String url) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            // No store app or browser on the phone.
            e.printStackTrace();
        }
    }

    /**
     * What the page has open, for the back button: menu, dialog, panel (history panel), numbers
     * page.
     */
    @JavascriptInterface
    public void call2(String msg, int num) {
        activity.runOnUiThread(() -> {
            switch (msg) {
                case "mo":
                case "mc":
                    // One case serves both messages of a pair: the flag is true for the open
                    // message and false for the close.
                    activity.menuOpen = msg.equals("mo");
                    break;
                case "do":
                case "dc":
                    activity.dialogOpen = msg.equals("do");
                    break;
                case "po":
                case "pc":
                    activity.panelOpen = msg.equals("po");
                    // The history page lies inside the panel, so opening or closing the panel
                    // leaves it closed; no message closes it on its own.
                    activity.historyOpen = false;
                    break;
                case "ho":
                    activity.historyOpen = true;
                    break;
                case "mno":
                    // Nothing here clears it; MainActivity.onBackPressed clears it when it closes
                    // the numbers page.
                    activity.numbersOpen = true;
                    break;
            }
        });
    }

    /**
     * Values from the page: its settings and history to keep, text to copy and a language to
     * switch to.
     */
    @JavascriptInterface
    public void call3(String msg, String str) {
        activity.runOnUiThread(() -> {
            // Values go into memory only; AppState.save writes them at the next onPause.
            AppState state = activity.appState;
            switch (msg) {
                case "min":
                    state.minValue = str;
                    break;
                case "max":
                    state.maxValue = str;
                    break;
                case "qt":
                    state.quantity = str;
                    break;
                case "uns":
                    state.uniqueMode = str;
                    break;
                case "ts":
                    state.timerMode = str;
                    break;
                case "tt":
                    state.timerSeconds = str;
                    break;
                case "hs":
                    state.history = str;
                    break;
                case "cp":
                    activity.webViewSetup.copyText(str);
                    break;
                case "lo":
                    // The new activity takes the language from the saved state and loads the page
                    // in it.
                    state.language = str;
                    // recreate pauses this activity first, and the save in onPause writes the
                    // language before the new activity reads it.
                    activity.recreate();
                    break;
            }
        });
    }
}

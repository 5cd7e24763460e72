/*
 * Hosts the page's WebView and keeps in step with what the page has open. attachBaseContext builds
 * the AppState before anything else runs, so its language can set the resources and every later
 * call finds it loaded; onPause writes it back. JsBridge sets the open flags on the main thread,
 * and onBackPressed reads them to pick the page script that closes the innermost layer.
 */
package com.weltevo.randomnumbergenerator;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.webkit.WebView;

import com.weltevo.randomnumbergenerator.core.AppState;
import com.weltevo.randomnumbergenerator.web.WebViewSetup;

import java.util.Locale;

/**
 * The app's one screen: the WebView with the inline page. The page reports through the bridge
 * what it has open, and the back button closes that or asks whether to exit.
 */
public class MainActivity extends Activity {

    public WebView webView;
    public AppState appState;
    public WebViewSetup webViewSetup;

    // What the page has open, as it reports through jscall.call2.
    public boolean menuOpen;
    public boolean dialogOpen;
    public boolean panelOpen;
    public boolean historyOpen;
    public boolean numbersOpen;

    /**
     * Loads the saved state and applies the language chosen in the app, if any, so that resources
     * (R.string.lng among them) follow it.
     */
    @Override
    protected void attachBaseContext(Context base) {
        appState = new AppState(base);
        // An empty language leaves base as it was passed, so the phone's own locale stands;
        // otherwise a copy of its configuration is changed, and base itself is not.
        if (!appState.language.isEmpty()) {
            Configuration configuration = new Configuration(base.getResources().getConfiguration());
            // Android names Norwegian "nb", the page "no".
            configuration.setLocale(new Locale(appState.language.equals("no") ? "nb" : appState.language));
            base = base.createConfigurationContext(configuration);
        }
        super.attachBaseContext(base);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        webViewSetup = new WebViewSetup(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The only place this class writes the state: what the bridge stores in appState reaches
        // SharedPreferences when the activity pauses, and finish and recreate pause it too.
        appState.save();
    }

    /**
     * Runs after each page load: the rate question comes on every fifth load until the user has
     * tapped Rate.
     */
    public void onPageReady() {
        // Reads pageLoadCount as it stands when this runs: counts 5 and 10 ask, 6 does not, and
        // once rated is true it never asks again.
        if (!appState.rated && appState.pageLoadCount % 5 == 0) {
            webView.loadUrl("javascript:js_rate()");
        }
    }

    /**
     * Closes what the page has open, innermost first, or asks whether to exit. An open dialog is
     * left to its own buttons.
     */
    @Override
    public void onBackPressed() {
        if (menuOpen) {
            webView.loadUrl("javascript:js_close()");
        } else if (dialogOpen) {
            // While a dialog is open, back does nothing: no script runs and the activity stays.
            return;
        } else if (historyOpen) {
            // History is checked before the panel because the history page opens inside it.
            webView.loadUrl("javascript:js_historypage_close()");
        } else if (panelOpen) {
            webView.loadUrl("javascript:js_close_page()");
        } else if (numbersOpen) {
            // The page reports no closing of the numbers page.
            numbersOpen = false;
            webView.loadUrl("javascript:js_mainpage_close()");
        } else {
            // The activity is never finished here; only the bridge's "e" message finishes it.
            webView.loadUrl("javascript:js_exit()");
        }
    }
}

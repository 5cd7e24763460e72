/*
 * Holds the app's saved state in memory: the constructor loads it once from the private "state"
 * preferences, and save writes it back whole. The bridge changes the public fields directly and
 * nothing reaches the preferences until save runs.
 */
package com.weltevo.randomnumbergenerator.core;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The state kept across starts in SharedPreferences: the page's settings and history as the page
 * reports them through the bridge, the chosen language, the page load count and whether the user
 * has rated the app. Settings are kept as the page sends them and handed back in the page address.
 */
public class AppState {

    private final SharedPreferences preferences;

    public String minValue;
    public String maxValue;
    public String quantity;
    // "y" or "n", as the page sends them.
    public String uniqueMode;
    public String timerMode;
    public String timerSeconds;
    // Draws joined by '#', numbers by '_', newest first; "" when there is none.
    public String history;
    // The page's language code chosen in the app; "" follows the phone's language.
    public String language;
    /**
     * MainActivity.onPageReady reads it, and every multiple of five brings the rate question.
     */
    public int pageLoadCount;
    /**
     * The bridge's "ra" message sets it; once saved as true, the rate question stops for good.
     */
    public boolean rated;

    /**
     * Loads the saved state. What was never saved gets the page's own default.
     */
    public AppState(Context context) {
        preferences = context.getSharedPreferences("state", Context.MODE_PRIVATE);
        minValue = preferences.getString("min", "1");
        maxValue = preferences.getString("max", "100");
        quantity = preferences.getString("qt", "1");
        uniqueMode = preferences.getString("uns", "y");
        timerMode = preferences.getString("ts", "y");
        timerSeconds = preferences.getString("tt", "1");
        history = preferences.getString("hs", "");
        language = preferences.getString("lo", "");
        pageLoadCount = preferences.getInt("pageLoadCount", 0);
        rated = preferences.getBoolean("rated", false);
    }

    public void save() {
        // apply updates the in-memory preferences at once and writes the file in the background,
        // so an AppState built right after, as on recreate, already reads these values.
        preferences.edit()
                .putString("min", minValue)
                .putString("max", maxValue)
                .putString("qt", quantity)
                .putString("uns", uniqueMode)
                .putString("ts", timerMode)
                .putString("tt", timerSeconds)
                .putString("hs", history)
                .putString("lo", language)
                .putInt("pageLoadCount", pageLoadCount)
                .putBoolean("rated", rated)
                .apply();
    }
}

/*
 * Shows the preference screen inflated from the edit_preference XML and listens on the default
 * shared preferences, so any change to a stored setting clears the values cached by Preferences.
 */
package com.fennotia.photocut.gui.preference;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import com.fennotia.photocut.R;
import com.fennotia.photocut.gui.util.Preferences;

public class EditPreferenceActivity extends PreferenceActivity implements
        SharedPreferences.OnSharedPreferenceChangeListener {

    public static final String PREFERENCE_NAME = "PhotoCut_Preference";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Preferences.setDefaultValues runs before the listener is registered, so it cannot call
        // reset on this activity.
        Preferences.setDefaultValues(this);
        PreferenceManager.getDefaultSharedPreferences(this)
                .registerOnSharedPreferenceChangeListener(this);
        addPreferencesFromResource(R.xml.edit_preference);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
            String key) {
        // The key is ignored: a change to any preference clears the whole cache.
        Preferences.reset();
    }
}

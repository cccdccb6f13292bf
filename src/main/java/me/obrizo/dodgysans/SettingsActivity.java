package me.obrizo.dodgysans;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

/**
 * Edits the settings the game reads from the default SharedPreferences, and resets the high scores.
 */
public class SettingsActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings);

        // The game reads tps with getInt, so it is stored as an int rather than as the text typed.
        final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        EditTextPreference tps = (EditTextPreference) findPreference("tps");
        tps.setText(String.valueOf(settings.getInt("tps", 60)));
        tps.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                try {
                    settings.edit().putInt("tps", Integer.parseInt((String) newValue)).commit();
                    return true;
                } catch (NumberFormatException e) {
                    return false;
                }
            }
        });

        findPreference("resetHighscores").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                MainActivity.act.resetHighscores(null);
                return true;
            }
        });
    }
}

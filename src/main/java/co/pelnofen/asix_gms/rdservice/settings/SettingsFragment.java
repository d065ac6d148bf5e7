/*
 * Builds the settings screen from the root_preferences XML resource; the preference library stores
 * each change, so this class only loads the tree.
 */
package co.pelnofen.asix_gms.rdservice.settings;

import android.os.Bundle;

import androidx.preference.PreferenceFragmentCompat;

import co.pelnofen.asix_gms.rdservice.R;

/** The settings screen: server environment, FIR type, image quality, timeout, LED and proxy. */
public class SettingsFragment extends PreferenceFragmentCompat {
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Passing rootKey through lets the fragment show a nested screen of the same XML when it
        // is given one.
        setPreferencesFromResource(R.xml.root_preferences, rootKey);
    }
}

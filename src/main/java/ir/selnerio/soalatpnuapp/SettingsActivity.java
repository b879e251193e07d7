/*
 * An activity whose only job is to place SettingsFragment over its whole content area.
 */
package ir.selnerio.soalatpnuapp;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import ir.selnerio.soalatpnuapp.fragments.SettingsFragment;

/**
 * The user's account screen: hosts SettingsFragment (a framework PreferenceFragment).
 */
public class SettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only on first creation. After a recreation the framework fragment manager restores the
        // existing fragment, and adding it again would stack a second copy. The framework manager
        // is used because SettingsFragment is not a support fragment.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new SettingsFragment())
                    .commit();
        }
    }
}

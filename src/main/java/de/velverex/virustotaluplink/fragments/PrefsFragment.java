/*
 * Builds the settings screen from the prefs XML resource and attaches two click handlers. One
 * removes stored reports from the database, keeping files in the states the code lists as still
 * being processed, then vibrates and shows a toast. The other enables or disables the two
 * notification sub-options to match the main notifications checkbox.
 */
package de.velverex.virustotaluplink.fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.widget.Toast;

import de.velverex.virustotaluplink.R;
import de.velverex.virustotaluplink.utils.PrefUtils;
import de.velverex.virustotaluplink.virustotal.VirusTotalFile;

import se.emilsjolander.sprinkles.Query;

/**
 * This class represents the preference fragment
 */
public class PrefsFragment extends PreferenceFragment {

    /**
     * Used only for the short haptic feedback when all reports are deleted.
     */
    private Vibrator mVibrator;

    public static PrefsFragment newInstance() {
        return new PrefsFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.prefs);
        mVibrator = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);

        //add delete all reports listener
        PreferenceScreen deleteAll = (PreferenceScreen) findPreference("pref_delete_all");
        deleteAll.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Vibrates for 350 milliseconds before deleting.
                mVibrator.vibrate(350);

                //files which are still being processed are kept
                for (VirusTotalFile file : Query.all(VirusTotalFile.class).get()) {
                    // A record is deleted only when its state is none of uploading, uploaded, hash
                    // check or idle; every other state is removed.
                    if (file.state != VirusTotalFile.STATE_UPLOADING && file.state != VirusTotalFile.STATE_UPLOADED && file.state != VirusTotalFile.STATE_HASH_CHECK && file.state != VirusTotalFile.STATE_IDLE) {
                        file.delete();
                    }
                }
                Toast.makeText(getActivity(), R.string.prefs_reports_deleted, Toast.LENGTH_SHORT).show();

                // Returning false leaves the preference's default click handling in place.
                return false;
            }
        });

        // Declared final so the anonymous listener below can capture them.
        final CheckBoxPreference showNotificationsImportant = (CheckBoxPreference) findPreference(PrefUtils.PREF_NOTIFICATIONS_ONLY_IMPORTANT);
        final CheckBoxPreference vibrateNotifications = (CheckBoxPreference) findPreference(PrefUtils.PREF_NOTIFICATIONS_VIBRATE);
        CheckBoxPreference showNotifications = (CheckBoxPreference) findPreference(PrefUtils.PREF_USE_NOTIFICATIONS);
        showNotifications.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {

                // The checkbox has already toggled when this listener runs, so isChecked returns
                // the new value.
                CheckBoxPreference pref = (CheckBoxPreference) preference;
                // Checked enables both sub-options and unchecked disables them, keeping them in
                // step with the main switch.
                if (pref.isChecked())
                {
                    showNotificationsImportant.setEnabled(true);
                    vibrateNotifications.setEnabled(true);
                }
                else
                {
                    showNotificationsImportant.setEnabled(false);
                    vibrateNotifications.setEnabled(false);
                }
                return false;
            }
        });

    }
}

/*
 * Adapts the shared settings screen by deleting the two service preferences handed to
 * initServicePreferences. The whole preference tree is searched, because they may sit inside
 * nested categories.
 */
package gs.envios.app;

import android.preference.Preference;
import android.preference.PreferenceGroup;

/**
 * Settings screen. This flavour imports no codes from other services, so their preferences are
 * removed.
 */
public class ConfigActivity extends BaseConfigActivity {

    @Override
    void initServicePreferences(Preference meliServicePreference, Preference ocaServicePreference) {
        remove(getPreferenceScreen(), meliServicePreference);
        remove(getPreferenceScreen(), ocaServicePreference);
    }

    /** Removes the preference from the group or from any group nested in it. */
    private static boolean remove(PreferenceGroup group, Preference preference) {
        // A null group or preference is a no-op that returns false.
        if (group == null || preference == null)
            return false;
        if (group.removePreference(preference))
            return true;
        // Depth-first: the search stops at the first group that removed the preference, so it is
        // removed once.
        for (int i = 0; i < group.getPreferenceCount(); i++) {
            Preference child = group.getPreference(i);
            if (child instanceof PreferenceGroup && remove((PreferenceGroup) child, preference))
                return true;
        }
        return false;
    }
}

/*
 * Shadows Settings.Secure so that reading ANDROID_ID gives a fixed value when Robolectric has
 * none, while every other key passes through unchanged.
 */
package gs.envios.app;

import android.content.ContentResolver;
import android.provider.Settings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSettings;

/**
 * The host's part: a device has an ANDROID_ID, Robolectric's settings have none
 * (the refresh alarm's first delay is derived from it). Registered in robolectric.properties.
 */
@Implements(Settings.Secure.class)
public class DeviceIdShadow extends ShadowSettings.ShadowSecure {
    @Implementation
    protected static String getString(ContentResolver resolver, String name) {
        // Delegating first means a value a test has stored itself still wins over the fixed one.
        String value = ShadowSettings.ShadowSecure.getString(resolver, name);
        return value == null && Settings.Secure.ANDROID_ID.equals(name) ? "5e1f0a2b3c4d5e6f" : value;
    }
}

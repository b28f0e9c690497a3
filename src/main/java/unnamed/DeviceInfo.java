/*
 * True only when the app property "device" is defined, since getAppProperty gives null otherwise.
 */
package unnamed;

import com.ebuddy.messenger.Resources;

public final class DeviceInfo {

    public static boolean isEnabled() {
        return Resources.getInstance().getProperty("device") != null;
    }
}

/*
 * Stand-in for the device around the app under Robolectric: the Application that Robolectric
 * creates (robolectric.properties) registers the Android Keystore stand-in, as a device has it.
 */
package stubs

import android.app.Application
import java.security.Security

class HostApp : Application() {
    override fun onCreate() {
        super.onCreate()
        if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(AndroidKeyStore())
    }
}

package org.telnotix.stubs

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin

/**
 * Installs the Android Keystore stand-in in every Robolectric sandbox before the application
 * starts, with no keys: each test is a new phone. Listed in
 * META-INF/services/org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin.
 */
class StubKeystorePlugin : TestEnvironmentLifecyclePlugin {
    override fun onSetupApplicationState() {
        StubAndroidKeyStore.install().reset()
    }
}

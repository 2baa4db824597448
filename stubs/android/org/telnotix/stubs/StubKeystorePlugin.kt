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
        // A new phone per test is a new process: the view models' shared factory must not keep the last
        // test's application, and the bundled genesis is copied out again into the new files folder.
        clear("androidx.lifecycle.ViewModelProvider\$AndroidViewModelFactory", "_instance", null)
        clear("org.telnotix.wallet.Network", "copied", false)
        // The file provider keeps each authority's folders; the new phone's cache folder is another.
        (field("androidx.core.content.FileProvider", "sCache").get(null) as HashMap<*, *>).clear()
        // The app follows the new phone's network, not the last one's.
        clear("org.telnotix.wallet.NetworkFollow", "started", false)
        clear("org.telnotix.wallet.NetworkFollow", "internet", true)
        Air.reset()
    }

    private fun clear(owner: String, name: String, value: Any?) = field(owner, name).set(null, value)

    private fun field(owner: String, name: String) = Class.forName(owner, false, Thread.currentThread().contextClassLoader)
        .getDeclaredField(name).apply { isAccessible = true }
}

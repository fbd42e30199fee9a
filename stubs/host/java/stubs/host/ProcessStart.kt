// Stand-in for the part of a device's app process start that Robolectric 4.18.1 leaves off:
// ActivityThread creating the content providers that the merged manifest declares (here the
// Firebase and Facebook init providers), before the game's code runs.
package stubs.host

import android.app.Application
import android.content.ContentProvider
import android.content.pm.PackageManager
import org.robolectric.Robolectric

object ProcessStart {
    fun installManifestProviders(app: Application) {
        val providers = app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PROVIDERS).providers ?: return
        for (info in providers.sortedByDescending { it.initOrder }) {
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(info.name) as Class<ContentProvider>
            Robolectric.buildContentProvider(type).create(info)
        }
    }
}

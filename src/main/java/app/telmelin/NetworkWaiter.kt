/*
 * Polls the active network once a second and, while it has a cellular transport, pushes the
 * plugin's current stats to its event sink, stopping once the caller's scope job is no longer
 * active.
 */
package app.telmelin

import android.net.NetworkCapabilities

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay

class NetworkWaiter(
    private val monitor: TelmeLinPlugin
) {

    suspend fun waitForNetworkChanges(scope: CoroutineScope) {
        // Keeps running while the scope has no job or its job is still active
        while (scope.coroutineContext[Job]?.isActive ?: true) {

            val network = monitor.connectivityManager.activeNetwork
            val capabilities: NetworkCapabilities? = network?.run(monitor.connectivityManager::getNetworkCapabilities)
            // A missing network or missing capabilities counts as not mobile, so no stats are sent
            // that round.
            val isMobile = capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                    ?: false

            if (isMobile) {
                monitor.eventSink?.success(monitor.getCurrentStats())
            }

            delay(1000)
        }
    }
}

/*
 * Reacts to any network becoming available by reading the device's mobile-data totals and writing
 * them into two Ref.LongRef holders shared with whoever registered the callback.
 */
package app.telmelin

import android.app.usage.NetworkStats
import android.app.usage.NetworkStatsManager
import android.net.ConnectivityManager
import android.net.Network

import kotlin.jvm.internal.Ref

class NetworkStatsCallback(
        private val monitor: TelmeLinPlugin,
        private val rxBytes: Ref.LongRef,
        private val txBytes: Ref.LongRef
) : ConnectivityManager.NetworkCallback() {

    override fun onAvailable(network: Network) {
        // The query window runs from epoch time zero to now, so the bucket covers all recorded
        // mobile traffic.
        val bucket = monitor.networkStatsManager.querySummaryForDevice(
                ConnectivityManager.TYPE_MOBILE,
                monitor.getSubscriberId(),
                0,
                System.currentTimeMillis()
        )

        rxBytes.element = bucket.rxBytes
        txBytes.element = bucket.txBytes
    }

}

// Stand-in for the device's network statistics service, which Robolectric does not have. The real
// NetworkStatsManager and NetworkStats run on it: it answers their session from the mobile traffic
// recorded on it, kept per uid in hourly buckets as the device keeps it.
package device

import android.net.INetworkStatsService
import android.net.INetworkStatsSession
import android.net.NetworkStats
import android.net.NetworkStatsHistory
import android.net.NetworkTemplate
import android.text.format.DateUtils

class RecordingNetworkStatsService : INetworkStatsService.Default() {
    private val histories = mutableMapOf<Int, NetworkStatsHistory>()

    /**
     * Records traffic that [uid] moved between [start] and [end] (ms since the epoch)
     */
    fun record(uid: Int, start: Long, end: Long, rxBytes: Long, txBytes: Long) {
        histories.getOrPut(uid) { NetworkStatsHistory(DateUtils.HOUR_IN_MILLIS) }
            .recordData(start, end, NetworkStats.Entry().also { it.rxBytes = rxBytes; it.txBytes = txBytes })
    }

    override fun openSessionForUsageStats(flags: Int, callingPackage: String?): INetworkStatsSession =
        object : INetworkStatsSession.Default() {
            // The device's traffic in the range, shares of buckets that it cuts counted pro rata
            override fun getDeviceSummaryForNetwork(template: NetworkTemplate?, start: Long, end: Long): NetworkStats {
                val entries = histories.values.map { it.getValues(start, end, null) }
                return NetworkStats(end, 1).insertEntry(null, entries.sumOf { it.rxBytes }, 0, entries.sumOf { it.txBytes }, 0)
            }

            // The buckets of the uid that lie in the range
            override fun getHistoryIntervalForUid(
                template: NetworkTemplate?, uid: Int, set: Int, tag: Int, fields: Int, start: Long, end: Long
            ): NetworkStatsHistory = NetworkStatsHistory(DateUtils.HOUR_IN_MILLIS).apply {
                histories[uid]?.let { recordHistory(it, start, end) }
            }
        }
}

package app.telmelin

import android.app.AppOpsManager
import android.app.usage.NetworkStats
import android.app.usage.NetworkStatsManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.TrafficStats
import android.os.Build
import android.provider.Settings
import android.telephony.TelephonyManager

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

import java.io.ByteArrayOutputStream
import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

import org.json.JSONObject

/**
 * Flutter plugin for monitoring network traffic usage in real-time and historically
 *
 * This plugin implements MethodChannel and EventChannel interfaces to communicate with
 * the Flutter side. It collects mobile network usage data using Android's NetworkStatsManager
 * and persists daily totals as JSON files in the stats directory.
 */
class TelmeLinPlugin : FlutterPlugin, MethodChannel.MethodCallHandler, EventChannel.StreamHandler {
    /**
     * Data class to represent network traffic statistics
     */
    private data class TrafficData(
        val rxBytes: Long,
        val txBytes: Long
    )

    // Flutter method channel for command communication
    private lateinit var channel: MethodChannel

    // Flutter event channel for continuous data streaming
    private lateinit var eventChannel: EventChannel

    // Application context for accessing system services
    private lateinit var context: Context

    // Event sink for streaming data to Flutter
    internal var eventSink: EventChannel.EventSink? = null

    // Collection job for coroutine management
    private var monitoringJob: Job? = null

    // Coroutine scope for background operations
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())

    // Directory for storing app and daily stats, created if it doesn't exist
    private val statsDir by lazy { File(context.filesDir, "app_stats").apply { mkdirs() } }

    // System service for accessing network statistics
    internal lateinit var networkStatsManager: NetworkStatsManager
    internal lateinit var connectivityManager: ConnectivityManager
    private lateinit var telephonyManager: TelephonyManager
    /**
     * This instance is shared. SimpleDateFormat is not thread-safe, and all uses here run on the
     * main thread or the main dispatcher.
     */
    private val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())

    // Day of the month on which the monthly period starts
    private var monthStartDay = 1

    // Baseline counters for the TrafficStats fallback, keyed by time range
    private val trafficCache = mutableMapOf<String, TrafficData>()

    /**
     * Collects per-app mobile traffic for the given day (yyyy-MM-dd)
     * @return Apps with any traffic on that day
     */
    private fun getAppStatsForDate(dateStr: String): List<Map<String, Any>> {
        val pm = context.packageManager
        val packages = pm.getInstalledPackages(PackageManager.GET_META_DATA)
        // parse throws ParseException on malformed text. The Elvis fallback covers only a null
        // return, so bad input surfaces as GET_APP_STATS_ERROR in onMethodCall.
        val date = dateFormat.parse(dateStr) ?: Date(0)
        val calendar = Calendar.getInstance().apply { time = date }
        val dayStart = calendar.timeInMillis
        // 24 * 60 * 60 * 1000 = 86,400,000 ms, which still fits in an Int before it is added to
        // the Long.
        val dayEnd = dayStart + 24 * 60 * 60 * 1000
        // mapNotNull drops apps whose info lookup fails and apps with no traffic, so only apps
        // that used data are returned.
        val stats = packages.mapNotNull { packageInfo ->
            val packageName = packageInfo.packageName
            val appInfo = try {
                pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA)
            } catch (e: PackageManager.NameNotFoundException) {
                e.printStackTrace()
                null
            }
            appInfo?.let {
                val appName = pm.getApplicationLabel(it)
                val rxBytes = try {
                    val uid = context.packageManager.getPackageUid(packageName, 0)
                    val networkStatsManager =
                        context.getSystemService(Context.NETWORK_STATS_SERVICE) as NetworkStatsManager
                    val networkStats = networkStatsManager.queryDetailsForUid(
                        ConnectivityManager.TYPE_MOBILE, getSubscriberId(), dayStart, dayEnd, uid
                    )
                    val bucket = NetworkStats.Bucket()
                    var totalBytes = 0L
                    // One Bucket is reused; each getNextBucket call overwrites its fields before
                    // they are summed.
                    while (networkStats.hasNextBucket()) {
                        networkStats.getNextBucket(bucket)
                        totalBytes += bucket.rxBytes
                    }
                    networkStats.close()
                    totalBytes
                } catch (e: Exception) {
                    // Any failure, such as a missing usage-access grant or an unknown UID, counts
                    // as zero bytes. If both directions are zero, the app is left out of the
                    // result.
                    0L // Return 0 if there's an error
                }.toDouble()

                val txBytes = try {
                    val uid = context.packageManager.getPackageUid(packageName, 0)
                    val networkStatsManager =
                        context.getSystemService(Context.NETWORK_STATS_SERVICE) as NetworkStatsManager
                    val networkStats = networkStatsManager.queryDetailsForUid(
                        ConnectivityManager.TYPE_MOBILE, getSubscriberId(), dayStart, dayEnd, uid
                    )
                    val bucket = NetworkStats.Bucket()
                    var totalBytes = 0L
                    while (networkStats.hasNextBucket()) {
                        networkStats.getNextBucket(bucket)
                        totalBytes += bucket.txBytes
                    }
                    networkStats.close()
                    totalBytes
                } catch (e: Exception) {
                    0L // Return 0 if there's an error
                }.toDouble()
                if (rxBytes + txBytes <= 0) {
                    null
                } else {
                    val icon = pm.getApplicationIcon(packageName).let { drawable ->
                        val bitmap = if (drawable is BitmapDrawable) {
                            drawable.bitmap
                        } else {
                            // Drawables that are not bitmap-backed are rendered at their intrinsic
                            // size into a new ARGB_8888 bitmap.
                            val bitmap = Bitmap.createBitmap(
                                drawable.intrinsicWidth,
                                drawable.intrinsicHeight,
                                Bitmap.Config.ARGB_8888
                            )
                            val canvas = Canvas(bitmap)
                            drawable.setBounds(0, 0, canvas.width, canvas.height)
                            drawable.draw(canvas)
                            bitmap
                        }
                        val stream = ByteArrayOutputStream()
                        // PNG is lossless, so the quality value of 100 has no effect on the
                        // output.
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)
                        stream.toByteArray()
                    }
                    mapOf(
                        "packageName" to packageName,
                        "appName" to appName,
                        "icon" to icon,
                        "rxBytes" to rxBytes,
                        "txBytes" to txBytes,
                        "lastUpdate" to System.currentTimeMillis()
                    )
                }
            }
        }
        return stats
    }

    /**
     * Collects and combines all current statistics
     * @return Map containing all current statistics for Flutter
     */
    internal fun getCurrentStats(): Map<String, Any> {
        val now = Calendar.getInstance()
        // The local date in yyyy-MM-dd form names the daily file, e.g. flow_<date>.json.
        val dateKey = dateFormat.format(now.time)

        // Calculate month start date
        val monthStartCalendar = Calendar.getInstance().apply {
            set(Calendar.YEAR, now.get(Calendar.YEAR))
            set(Calendar.MONTH, now.get(Calendar.MONTH))
            set(Calendar.DAY_OF_MONTH, 1)
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
            // If current day is less than the target day, go back one month
            if (now.get(Calendar.DAY_OF_MONTH) < monthStartDay) {
                // Worked example: with monthStartDay = 15 and today the 10th, the period starts on
                // the 15th of the previous month at midnight.
                add(Calendar.MONTH, -1)
            }
            // A start day that the month lacks becomes its last day
            set(Calendar.DAY_OF_MONTH, minOf(monthStartDay, getActualMaximum(Calendar.DAY_OF_MONTH)))
        }

        // Current calendar for today's stats
        val calendar = Calendar.getInstance().apply {
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }

        val startOfDay = calendar.timeInMillis
        val startOfMonth = monthStartCalendar.timeInMillis

        val totalMobileRx = Ref.LongRef()
        val totalMobileTx = Ref.LongRef()
        try {
            val networkRequest =
                NetworkRequest.Builder().addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
                    .build()
            val callback = NetworkStatsCallback(this, totalMobileRx, totalMobileTx)

            connectivityManager.registerNetworkCallback(networkRequest, callback)
            // onAvailable would only arrive after this call has returned, so a cellular network
            // that is up now is handed to the callback here
            connectivityManager.allNetworks.firstOrNull {
                connectivityManager.getNetworkCapabilities(it)
                    ?.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) == true
            }?.let(callback::onAvailable)
            connectivityManager.unregisterNetworkCallback(callback)
        } catch (e: Exception) {
            totalMobileRx.element = TrafficStats.getMobileRxBytes()
            totalMobileTx.element = TrafficStats.getMobileTxBytes()
        }
        // Today's and this period's mobile usage
        val todayTotalStats = getTrafficStatsForTimeRange(startOfDay, System.currentTimeMillis())
        val todayMobileRx = todayTotalStats.rxBytes
        val todayMobileTx = todayTotalStats.txBytes
        val monthTotalStats = getTrafficStatsForTimeRange(startOfMonth, System.currentTimeMillis())
        val monthMobileRx = monthTotalStats.rxBytes
        val monthMobileTx = monthTotalStats.txBytes
        // Save today's usage
        val dateFile = File(statsDir, "flow_$dateKey.json")
        try {
            val statsObject = JSONObject().apply {
                put("rxBytes", todayMobileRx)
                put("txBytes", todayMobileTx)
                put("lastUpdate", System.currentTimeMillis())
            }
            // Each call overwrites the whole file, so it always holds the latest totals for that
            // local date.
            dateFile.writeText(statsObject.toString())
        } catch (e: Exception) {
            print("Error saving stats for $dateKey: ${e.message}")
        }

        // Values are sent as Double. Byte counts stay exact up to 2^53.
        return mapOf(
            "rxBytes" to totalMobileRx.element.toDouble(),
            "txBytes" to totalMobileTx.element.toDouble(),
            "totalBytes" to (totalMobileRx.element + totalMobileTx.element).toDouble(),
            "todayRxBytes" to todayMobileRx.toDouble(),
            "todayTxBytes" to todayMobileTx.toDouble(),
            "monthRxBytes" to monthMobileRx.toDouble(),
            "monthTxBytes" to monthMobileTx.toDouble(),
            "timestamp" to System.currentTimeMillis()
        )
    }

    /**
     * Mobile traffic of the whole device for the given time range
     */
    private fun getTrafficStatsForTimeRange(startTime: Long, endTime: Long): TrafficData {
        // Any failure of the device query, such as missing usage access, drops to the TrafficStats
        // fallback below.
        return try {
            // Query network statistics for the specified time range
            val networkStats = networkStatsManager.querySummaryForDevice(
                ConnectivityManager.TYPE_MOBILE,
                getSubscriberId(), // Subscriber ID for the device
                startTime,
                endTime
            )

            // Extract total received and transmitted bytes
            TrafficData(
                networkStats.rxBytes, networkStats.txBytes
            )
        } catch (e: Exception) {
            // Fall back to the mobile counters since boot
            val currentRx = TrafficStats.getMobileRxBytes()
            val currentTx = TrafficStats.getMobileTxBytes()

            // The baseline is keyed by the start alone, so ranges that end now keep it from call
            // to call; a new start begins a fresh baseline.
            val timeKey = "$startTime"
            val prevStats = trafficCache[timeKey]

            if (prevStats != null) {
                // Calculate difference from previous measurement
                val rxDiff = currentRx - prevStats.rxBytes
                val txDiff = currentTx - prevStats.txBytes
                TrafficData(
                    rxDiff, txDiff
                )
            } else {
                // Store current stats for next calculation
                trafficCache[timeKey] = TrafficData(currentRx, currentTx)
                TrafficData(
                    0, 0
                )
            }
        }
    }

    /**
     * Retrieves the subscriber ID for the device
     * @return The subscriber ID or null if not available
     */
    internal fun getSubscriberId(): String? {
        // Below Android 10 the subscriber ID is read directly. A SecurityException, for example
        // without phone-state permission, yields null. From Android 10 on, null is always passed.
        return if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            try {
                telephonyManager.subscriberId
            } catch (e: Exception) {
                null
            }
        } else {
            null
        }
    }

    /**
     * Called when the plugin is attached to the Flutter engine
     * @param binding Binding to access context and binary messenger
     */
    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // The application context is kept so the plugin never holds a reference to an Activity.
        context = binding.applicationContext

        // Initialize method channel for commands
        channel = MethodChannel(binding.binaryMessenger, "flutter_flow_monitor")

        channel.setMethodCallHandler(this)

        // Initialize event channel for data streaming
        eventChannel = EventChannel(binding.binaryMessenger, "flutter_flow_monitor_events")
        eventChannel.setStreamHandler(this)

        // Initialize system services
        networkStatsManager = (context.getSystemService(Context.NETWORK_STATS_SERVICE) as NetworkStatsManager)
        connectivityManager = (context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
        telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
    }

    /**
     * Called when the plugin is detached from the Flutter engine
     * @param binding Binding to clean up resources
     */
    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // Clean up method channel
        channel.setMethodCallHandler(null)

        // Clean up event channel
        eventChannel.setStreamHandler(null)

        // Cancel all coroutines
        scope.cancel()
    }

    /**
     * Handles method calls from Flutter
     * @param call The method call containing method name and arguments
     * @param result Result callback for success and error cases
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "getDailyStats" -> {
                val startDate = call.argument<String>("startDate")
                val endDate = call.argument<String>("endDate")
                val results = mutableListOf<Map<String, Any>>()

                // A missing startDate starts the range at the epoch (Date(0)). A missing endDate
                // ends it at the current moment.
                val startCal = (startDate?.let { dateFormat.parse(it) } ?: Date(0)).let {
                    Calendar.getInstance().apply { time = it }
                }
                val endCal = (endDate?.let { dateFormat.parse(it) } ?: Date()).let {
                    Calendar.getInstance().apply { time = it }
                }

                // The comparison uses <=, so the end date itself gets a row.
                while (startCal.time <= endCal.time) {
                    val startOfDay = startCal.timeInMillis
                    val dateStr = dateFormat.format(startCal.time)
                    // calculate the end of the day
                    startCal.add(Calendar.DAY_OF_MONTH, 1)
                    val endOfDay = startCal.timeInMillis
                    startCal.add(Calendar.DAY_OF_MONTH, -1)

                    val dayStats = getTrafficStatsForTimeRange(startOfDay, endOfDay)
                    results.add(
                        mapOf(
                            "date" to dateStr,
                            "rxBytes" to dayStats.rxBytes.toDouble(),
                            "txBytes" to dayStats.txBytes.toDouble(),
                            "lastUpdate" to endOfDay
                        )
                    )

                    // Advance the cursor to the next day; the loop ends once it passes endCal.
                    startCal.add(Calendar.DAY_OF_MONTH, 1)
                }

                // Sorting the yyyy-MM-dd strings gives chronological order because every field is
                // zero-padded.
                result.success(results.sortedBy { it["date"] as String })
            }

            "getAppStatsForDate" -> {
                val date = call.argument<String>("date")
                if (date == null) {
                    result.error(
                        "INVALID_ARGUMENT", "Date parameter is required", null
                    )
                    // Return after the error so the Result is answered only once.
                    return
                }

                // Failures, including a malformed date string, are reported as GET_APP_STATS_ERROR
                // instead of being thrown across the channel.
                try {
                    val appStats = getAppStatsForDate(date)
                    result.success(appStats)
                } catch (e: Exception) {
                    result.error(
                        "GET_APP_STATS_ERROR", e.message, null
                    )
                }
            }

            "getCurrentStats" -> {
                val stats = getCurrentStats()
                result.success(stats)
            }

            "startMonitoring" -> {
                // Cancel any existing monitoring job
                monitoringJob?.cancel()

                // Start continuous monitoring for real-time updates
                // The loop ends only through cancellation: stopMonitoring, onCancel, or
                // scope.cancel on detach. No stats are computed or files written while nothing is
                // listening.
                monitoringJob = scope.launch { NetworkWaiter(this@TelmeLinPlugin).waitForNetworkChanges(this) }
                // The call is answered at once; updates keep arriving through the event sink.
                result.success(null)
            }

            "stopMonitoring" -> {
                // Cancel monitoring job
                monitoringJob?.cancel()
                monitoringJob = null
                result.success(null)
            }

            "resetStats" -> {
                // Clear the stats directory
                statsDir.listFiles()?.forEach { it.delete() }
                result.success(null)
            }

            "setStartDate" -> {
                val date = call.argument<Int>("date")
                // Values outside 1..31 or a missing argument are rejected with false rather than
                // an error, and the old start day is kept.
                if (date != null && date in 1..31) {
                    monthStartDay = date
                    result.success(true)
                } else {
                    result.success(false)
                }
            }

            "requestPermission" -> {
                // Open usage access settings
                val intent = Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS)
                // The context is the application context, not an Activity, so starting an activity
                // from it requires FLAG_ACTIVITY_NEW_TASK.
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                context.startActivity(intent, null)
                result.success(true)
            }

            "checkPermission" -> {
                val appOps = context.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
                val mode = appOps.checkOpNoThrow(
                    AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(), context.packageName
                )
                // Only MODE_ALLOWED counts as granted; MODE_DEFAULT or MODE_IGNORED report false.
                result.success(mode == AppOpsManager.MODE_ALLOWED)
            }

            "getAppSortOrder" -> {
                val prefs = context.getSharedPreferences("flow_monitor_prefs", Context.MODE_PRIVATE)
                // Returns "rxBytes" when no order has been saved. The Elvis covers the nullable
                // platform return type.
                val sortOrder = prefs.getString("app_sort_order", "rxBytes") ?: "rxBytes"
                result.success(sortOrder)
            }

            "setAppSortOrder" -> {
                val sortOrder = call.argument<String>("sortOrder")
                if (sortOrder == null) {
                    result.error(
                        "INVALID_ARGUMENT", "Sort order parameter is required", null
                    )
                    // Return after the error so the Result is answered only once.
                    return
                }

                val prefs = context.getSharedPreferences("flow_monitor_prefs", Context.MODE_PRIVATE)
                // apply writes asynchronously; the call is answered before the value reaches disk.
                prefs.edit().putString("app_sort_order", sortOrder).apply()
                result.success(null)
            }

            else -> result.notImplemented()
        }
    }

    /**
     * Handles event channel listening from Flutter
     * @param arguments Listening configuration (unused)
     * @param events Event sink to send data to Flutter
     */
    override fun onListen(
        arguments: Any?,
        events: EventChannel.EventSink?
    ) {
        this.eventSink = events
        monitoringJob?.cancel()
        // This replaces any loop started by startMonitoring, because both share monitoringJob and
        // only one loop pushes at a time, once a second while the active network is cellular.
        monitoringJob = scope.launch { NetworkWaiter(this@TelmeLinPlugin).waitForNetworkChanges(this) }
    }

    /**
     * Stops streaming when Flutter cancels the event subscription
     */
    override fun onCancel(arguments: Any?) {
        // Cancel the loop before clearing the sink so no iteration keeps running after the
        // listener is gone.
        monitoringJob?.cancel()
        monitoringJob = null
        this.eventSink = null
    }
}

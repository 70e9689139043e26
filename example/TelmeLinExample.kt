// The host's part, run under Robolectric: installs the network statistics stand-in, attaches
// TelmeLinPlugin as Flutter's engine does and plays the input file named by -Dinput (see README).
package app.telmelin

import android.app.usage.NetworkStatsManager
import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.os.Looper

import device.RecordingNetworkStatsService

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel

import java.io.File
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Locale

import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TelmeLinExample {
    private val time = SimpleDateFormat("yyyy-MM-dd'T'HH:mm", Locale.getDefault())

    @Test
    fun run() {
        val application = RuntimeEnvironment.getApplication()
        val service = RecordingNetworkStatsService()
        shadowOf(application).setSystemService(Context.NETWORK_STATS_SERVICE, NetworkStatsManager(application, service))
        val binding = FlutterPlugin.FlutterPluginBinding(application, BinaryMessenger())
        val plugin = TelmeLinPlugin()
        plugin.onAttachedToEngine(binding)
        val methods = MethodChannel(binding.binaryMessenger, "flutter_flow_monitor")
        val events = EventChannel(binding.binaryMessenger, "flutter_flow_monitor_events")

        File(System.getProperty("input")).forEachLine { line ->
            val words = line.trim().split(Regex("\\s+"))
            when (words[0]) {
                "" -> {}
                "app" -> install(application, words[1], words[2].toInt(), words.drop(3).joinToString(" "))
                "traffic" -> service.record(
                    words[1].toInt(), time.parse(words[2])!!.time, time.parse(words[3])!!.time, words[4].toLong(), words[5].toLong()
                )
                "call" -> {
                    val json = words.drop(2).joinToString(" ").ifEmpty { "{}" }.let(::JSONObject)
                    val arguments = json.keys().asSequence().associateWith { json.get(it) }
                    methods.invokeMethod(words[1], arguments, Answer(line.trim()))
                }
                "listen" -> events.listen(null) { println("event ${show(it)}") }
                "cancel" -> events.cancel(null)
                "wait" -> shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(words[1].toLong()))
                else -> if (!words[0].startsWith("#")) println("unknown line: $line")
            }
        }
        plugin.onDetachedFromEngine(binding)
    }

    // An app with a plain icon of one colour, drawn from its uid
    private fun install(context: Context, packageName: String, uid: Int, label: String) {
        val info = PackageInfo().also {
            it.packageName = packageName
            it.applicationInfo = ApplicationInfo().apply { this.packageName = packageName; this.uid = uid; nonLocalizedLabel = label }
        }
        val packageManager = shadowOf(context.packageManager)
        packageManager.installPackage(info)
        val bitmap = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888)
        bitmap.eraseColor(Color.HSVToColor(floatArrayOf(uid * 67f % 360, 0.8f, 0.8f)))
        packageManager.setApplicationIcon(packageName, BitmapDrawable(context.resources, bitmap))
    }

    private class Answer(val call: String) : MethodChannel.Result {
        override fun success(result: Any?) = println("$call\n  -> ${show(result)}")

        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) =
            println("$call\n  -> error $errorCode: $errorMessage")

        override fun notImplemented() = println("$call\n  -> not implemented")
    }

    companion object {
        // Icons as their PNG size, whole doubles as whole numbers
        fun show(value: Any?): String = when (value) {
            is ByteArray -> "<${value.size}-byte PNG>"
            is Double -> if (value % 1.0 == 0.0) value.toLong().toString() else value.toString()
            is Map<*, *> -> value.entries.joinToString(", ", "{", "}") { "${it.key}=${show(it.value)}" }
            is List<*> -> value.joinToString("", "[", "\n  ]") { "\n     " + show(it) }
            else -> value.toString()
        }
    }
}

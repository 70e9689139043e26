// Stand-in for Flutter's embedding (FlutterPlugin and its binding), which no registry here serves:
// only the members that TelmeLinPlugin and its host use.
package io.flutter.embedding.engine.plugins

import android.content.Context

import io.flutter.plugin.common.BinaryMessenger

interface FlutterPlugin {
    fun onAttachedToEngine(binding: FlutterPluginBinding)

    fun onDetachedFromEngine(binding: FlutterPluginBinding)

    /**
     * What the engine hands a plugin when it attaches it
     */
    class FlutterPluginBinding(
        val applicationContext: Context,
        val binaryMessenger: BinaryMessenger
    )
}

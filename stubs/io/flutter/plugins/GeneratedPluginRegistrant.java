// Stand-in for the class that Flutter's tool writes from the Dart project: it names no plugin, so
// it registers nothing.
package io.flutter.plugins;

import io.flutter.app.FlutterActivity;

public final class GeneratedPluginRegistrant {
    public static void registerWith(FlutterActivity registry) {
    }
}

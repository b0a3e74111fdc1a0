// Stand-in for Flutter's v1 view as the channels' messenger: it keeps each channel's handler so
// that the Dart side can deliver a call to it.
package io.flutter.view;

import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Map;

public class FlutterView {
    public final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();
}

// Stand-in for Flutter's v1 method call: a method name and its arguments, a JSON object here.
package io.flutter.plugin.common;

import org.json.JSONObject;

public class MethodCall {
    public final String method;
    public final JSONObject arguments;

    public MethodCall(String method, JSONObject arguments) {
        this.method = method;
        this.arguments = arguments;
    }

    @SuppressWarnings("unchecked")
    public <T> T argument(String key) {
        return arguments == null ? null : (T) arguments.opt(key);
    }
}

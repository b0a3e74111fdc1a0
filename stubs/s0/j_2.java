// Stand-in for Flutter's newer method call, under the code's shrunk name: a is the method name,
// a(key) one of its arguments, a JSON object here.
package s0;

import org.json.JSONObject;

public class j_2 {
    public final String a;
    private final JSONObject arguments;

    public j_2(String method, JSONObject arguments) {
        this.a = method;
        this.arguments = arguments;
    }

    public Object a(String key) {
        return arguments == null ? null : arguments.opt(key);
    }
}

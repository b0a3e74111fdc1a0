// Stand-in for Flutter's newer messenger, named in the style of the code's shrunk names: it keeps
// each channel's handler so that the Dart side can deliver a call to it.
package s0;

import java.util.HashMap;
import java.util.Map;

public class b_2 {
    public final Map<String, k_2.c_2> handlers = new HashMap<>();
}

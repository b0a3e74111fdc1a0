// Stand-in binding of the Go core's package api, in the form of mob/Mob.java; its native methods
// are in stubs/gojni.c.
package api;

import go.Seq;

public abstract class Api {
    private Api() {
    } // uninstantiable

    static {
        Seq.touch();
    }

    public static native void start(String s, long fd, Protector protector) throws Exception;

    public static native void stop() throws Exception;

    public static native String api(String method, String args) throws Exception;
}

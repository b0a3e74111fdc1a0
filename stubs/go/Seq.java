// Stand-in for gomobile's go.Seq, the glue of the Go core's bindings: it loads the core's library
// (stubs/gojni.c here). The stand-in core holds no Go objects, so no reference is counted.
package go;

public class Seq {
    static {
        System.loadLibrary("gojni");
    }

    public static void touch() {
    }

    public static void incGoRef(int refnum) {
    }

    public interface Proxy {
        int incRefnum();
    }

    public static final class Ref {
        public int refnum;
    }
}

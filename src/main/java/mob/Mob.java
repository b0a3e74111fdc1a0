/*
 * Java binding for native functions reached through go.Seq. On first use, the static initializer
 * calls Seq.touch() and then _init(), so calling the empty touch() forces that setup.
 * proxySocketProtector wraps a Seq.Ref, so an object held by the native side can be used as a
 * SocketProtector.
 */
package mob;

import go.Seq;

public abstract class Mob {
    private Mob() {
    } // uninstantiable

    public static void touch() {
    }

    private static native void _init();

    static {
        Seq.touch();
        _init();
    }

    public static native void r(String _type, String _server, String _username, String _password, SocketProtector _protector, long _tunFd) throws Exception;

    public static native void e() throws Exception;

    public static native String w() throws Exception;

    private static final class proxySocketProtector implements Seq.Proxy, SocketProtector {
        private final Seq.Ref ref;

        @Override
        public final int incRefnum() {
            // Increments the native reference count for this object and returns its reference
            // number.
            int refnum = ref.refnum;
            Seq.incGoRef(refnum);
            return refnum;
        }

        proxySocketProtector(Seq.Ref ref) {
            this.ref = ref;
        }

        @Override
        public native void protectFd(long fd) throws Exception;

    }
}

// Stand-in for Flutter's newer method channel, under the code's shrunk names: e registers the
// handler c_2 under the channel's name; d_2 is the reply (a success, b error, c not implemented).
package s0;

public class k_2 {
    private final b_2 messenger;
    private final String name;

    public k_2(b_2 messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void e(c_2 handler) {
        messenger.handlers.put(name, handler);
    }

    public interface c_2 {
        void a(j_2 call, d_2 result);
    }

    public interface d_2 {
        void a(Object result);

        void b(String errorCode, String errorMessage, Object errorDetails);

        void c();
    }
}

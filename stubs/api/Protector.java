// Stand-in binding of the Go core's api.Protector: the core calls it for each of its own sockets;
// a throw means the socket is not protected.
package api;

public interface Protector {

    void protectFD(long fd) throws Exception;
}

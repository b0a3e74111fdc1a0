/*
 * Callback that receives a socket descriptor as a long; implementations signal failure by
 * throwing.
 */
package mob;

public interface SocketProtector {

    void protectFd(long fd) throws Exception;
}

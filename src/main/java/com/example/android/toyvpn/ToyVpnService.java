/*
 * Owns the tunnel: an Intent with action "stop" tears it down, and any other action tears down
 * whatever exists and spawns a "vpn" thread that builds a fresh interface and hands its descriptor
 * to the native Api. Settings and the reply target come only from the static pendingCall and
 * pendingResult, which MainActivity must set before starting the service. Each request is answered
 * through pendingResult with "connected", "disconnected" or an "error:" string. SocketProtector is
 * handed to the native side so it can route its own sockets outside the tunnel.
 */
package com.example.android.toyvpn;

import android.content.Intent;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import api.Api;
import api.Protector;

import s0.j_2;

public class ToyVpnService extends VpnService implements Runnable {

    /**
     * Shared with MainActivity; each new request overwrites them, so only the latest caller
     * receives a reply.
     */
    public static j_2 pendingCall;
    public static MainActivity.MainThreadResult pendingResult;
    private Thread vpnThread;
    private ParcelFileDescriptor tunInterface = null;

    public void startTunnel() {
        try {
            // Any earlier tunnel is torn down first, so a repeated start replaces it rather than
            // running two; success is reported later by run, not here.
            Api.stop();
            if (vpnThread != null) {
                vpnThread.interrupt();
                vpnThread = null;
            }
            if (tunInterface != null) {
                tunInterface.close();
                tunInterface = null;
            }
        } catch (Exception e) {
            pendingResult.a("error:" + e.getMessage());
            return;
        }
        // This service is the Runnable, so run executes on the thread named "vpn".
        vpnThread = new Thread(this, "vpn");
        vpnThread.start();
    }

    public void stopTunnel() {
        try {
            Api.stop();
            if (vpnThread != null) {
                vpnThread.interrupt();
                vpnThread = null;
            }
            if (tunInterface != null) {
                tunInterface.close();
                tunInterface = null;
            }
            pendingResult.a("disconnected");
        } catch (Exception e) {
            pendingResult.a("error:" + e.getMessage());
        }
    }

    @Override
    public void onDestroy() {
        // Every call has been answered by now, so the tunnel is released without a reply.
        try {
            Api.stop();
            if (vpnThread != null) {
                vpnThread.interrupt();
                vpnThread = null;
            }
            if (tunInterface != null) {
                tunInterface.close();
                tunInterface = null;
            }
        } catch (Exception e) {}
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Not sticky: pendingCall and pendingResult do not outlive the process, so a restart with a
        // null intent would have nothing to start with or answer.
        if (intent != null && intent.getAction().equals("stop")) {
            this.stopTunnel();
            return START_NOT_STICKY;
        }
        this.startTunnel();
        return START_NOT_STICKY;
    }

    @Override
    public synchronized void run() {
        try {
            // Space-separated settings string passed from the Flutter side
            String[] settings = pendingCall.a("s").toString().split(" ");
            Builder builder = new Builder();
            builder.setMtu(1500);
            builder.addAddress("172.19.0.2", 30);
            builder.addRoute("0.0.0.0", 1);
            builder.addRoute("128.0.0.0", 1);
            builder.addAddress("fdfe:dcba:9876::2", 126);
            builder.addRoute("::", 1);
            builder.addRoute("8000::", 1);
            builder.addRoute("2000::", 3);
            // Token 7 picks the DNS server: "6" uses token 6, "4" uses token 5, and any other
            // value adds none.
            if (settings[7].equals("6")) {
                builder.addDnsServer(settings[6]);
            }
            if (settings[7].equals("4")) {
                builder.addDnsServer(settings[5]);
            }
            // "_" marks an empty field; token 8 holds newline-separated package names, since
            // spaces already split the string, so "a.b\nc.d" disallows two apps.
            if (!settings[9].equals("_")) {
                builder.addAllowedApplication(settings[9]);
            }
            if (!settings[8].equals("_")) {
                String[] packages = settings[8].split("\n");
                for (int i = 0; i < packages.length; ++i) {
                    builder.addDisallowedApplication(packages[i]);
                }
            }
            builder.setSession("vpn");
            tunInterface = builder.establish();
            // The full unsplit string goes to native code, and detachFd hands the descriptor to
            // it, so closing tunInterface later no longer closes that descriptor.
            Api.start(
                pendingCall.a("s").toString(),
                this.tunInterface.detachFd(),
                new SocketProtector()
            );
            pendingResult.a("connected");
        } catch (Exception e) {
            try {
                // A failed build still tears down whatever was created before the error reply.
                Api.stop();
                if (vpnThread != null) {
                    vpnThread.interrupt();
                    vpnThread = null;
                }
                if (tunInterface != null) {
                    tunInterface.close();
                    tunInterface = null;
                }
            } catch (Exception err) {}
            pendingResult.a("error:" + e.getMessage());
        }
    }

    public class SocketProtector implements Protector {

        @Override
        public void protectFD(long fd) throws Exception {
            // VpnService.protect keeps the socket's traffic outside the tunnel; a false result
            // becomes an exception thrown back to the native caller.
            if (!protect((int) fd)) {
                throw new Exception("protect socket failed");
            }
        }
    }
}

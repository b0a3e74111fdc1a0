/*
 * Runs the tunnel as an Android VpnService. onStartCommand sends a "stop" action to stop() and any
 * other intent to start(), and start() spawns a thread that executes run(). run() builds the tun
 * interface, then passes its detached descriptor, the request arguments and a socket protector to
 * Mob.r. The static call and result fields are shared with MainActivity, which sets them before
 * sending each intent, and outcomes go back to Flutter through result.
 */
package com.soltavia.brook;

import android.content.Intent;
import android.net.VpnService;
import android.os.Build;
import android.os.ParcelFileDescriptor;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import mob.Mob;
import mob.SocketProtector;

public class BrookVPNService extends VpnService implements Runnable {
    /**
     * Set by MainActivity before a start; run() reads the Type, Server, UserName and Password
     * arguments from it.
     */
    public static MethodCall call;
    /**
     * Pending Flutter reply for the latest start or stop request, replaced on each new request.
     */
    public static MethodChannel.Result result;

    /**
     * Thread executing run(); it is null after a stop.
     */
    private Thread mThread;
    /**
     * Once run() calls detachFd, the raw descriptor is owned by the native side, not by this
     * object.
     */
    private ParcelFileDescriptor mInterface = null;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Not sticky: call and result do not outlive the process, so a sticky restart with a null
        // intent would have nothing to start with or answer.
        if (intent != null && intent.getAction().equals("stop")) {
            this.stop();
            return START_NOT_STICKY;
        }
        this.start();
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Every call has been answered by now, so the tunnel is released without a reply.
        try {
            // Mob.e() runs before the thread and interface are released, and failures are
            // swallowed.
            Mob.e();
            if (mThread != null) {
                mThread.interrupt();
                mThread = null;
            }
            if (mInterface != null) {
                mInterface.close();
                mInterface = null;
            }
        } catch (Exception e) {
        }
    }

    public void start() {
        // Restarting interrupts the old thread and releases the old interface before a new one is
        // built. Only run() answers the call.
        if (mThread != null) {
            mThread.interrupt();
            try {
                Mob.e();
                if (mInterface != null) {
                    mInterface.close();
                    mInterface = null;
                }
            } catch (Exception e) {
                // If releasing the old tunnel fails, no new thread starts and the pending start
                // gets the error.
                result.error("UNAVAILABLE", e.getMessage(), null);
                return;
            }
        }
        // run() is synchronized, so a new thread waits until an earlier run() on this service has
        // returned.
        mThread = new Thread(this, "BrookVPN");
        mThread.start();
    }

    public void stop() {
        try {
            // A failure here returns before the thread and interface are touched, so they stay as
            // they were.
            Mob.e();
        } catch (Exception e) {
            result.error("UNAVAILABLE", e.getMessage(), null);
            return;
        }
        try {
            if (mThread != null) {
                mThread.interrupt();
                mThread = null;
            }
            if (mInterface != null) {
                mInterface.close();
                mInterface = null;
            }
        } catch (Exception e) {
            result.error("UNAVAILABLE", e.getMessage(), null);
            return;
        }
        // "OK" is sent only after both the thread and the interface have been released.
        result.success("OK");
    }

    // Keeps the native proxy's own sockets outside the VPN tunnel.
    public class FuckAndroid implements SocketProtector {
        @Override
        public void protectFd(long fd) throws Exception {
            if (!protect((int) fd)) {
                throw new Exception("protect socket failed");
            }
        }
    }

    @Override
    public synchronized void run() {
        VpnService.Builder builder = new VpnService.Builder();
        builder.setMtu(1500);
        builder.addAddress("26.26.26.1", 24);
        builder.addDnsServer("8.8.8.8");
        builder.addRoute("0.0.0.0", 0);
        builder.setSession("BrookVPN");

        // addDisallowedApplication needs API 21.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                String packageNames = Mob.w();
                // Each newline-separated name is excluded from the tunnel; an unknown package
                // throws, and the start fails with that message.
                for (String app : packageNames.split("\n")) {
                    builder.addDisallowedApplication(app);
                }
            } catch (Exception e) {
                result.error("UNAVAILABLE", e.getMessage(), null);
                return;
            }
        }

        // establish() returns null when the app is not prepared for VPN or the consent was
        // revoked.
        mInterface = builder.establish();

        if(mInterface == null){
            result.error("UNAVAILABLE", "Build VPN Failed", null);
            return;
        }

        try {
            // A missing argument makes toString() throw, which is reported as an error. "OK" is
            // sent only if Mob.r returns normally.
            Mob.r(call.argument("Type").toString(), call.argument("Server").toString(), call.argument("UserName").toString(), call.argument("Password").toString(), new FuckAndroid(), mInterface.detachFd());
            result.success("OK");
        } catch (Exception e) {
            result.error("UNAVAILABLE", e.getMessage(), null);
        }
    }
}

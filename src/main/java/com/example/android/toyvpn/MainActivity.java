/*
 * Bridges requests arriving on a channel named "api" to VPN control and to the native Api call.
 * The engine hook registers a handler that dispatches on the request's name, wrapping each reply
 * target so answers are posted to the main looper. Connection state is judged only by whether a
 * "tun0" network interface exists. Start and stop hand the reply target to ToyVpnService through
 * its static fields and start the service with an action, so the service answers those requests,
 * except a refused permission dialog, which onActivityResult answers.
 */
package com.example.android.toyvpn;

import android.content.Intent;
import android.net.VpnService;
import android.os.Handler;
import android.os.Looper;

import api.Api;

import io.flutter.embedding.android.d_2;
import io.flutter.embedding.engine.a_2;

import java.net.NetworkInterface;

import s0.j_2;
import s0.k_2;

public class MainActivity extends d_2 {

    @Override
    public void D(a_2 flutterEngine) {
        super.D(flutterEngine);
        // Every request sent under the name "api" is routed through onMethodCall.
        new k_2(flutterEngine.i().k(), "api")
                .e((call, mainResult) -> onMethodCall(call, mainResult));
    }

    /**
     * A name matching none of the four branches gets no reply at all.
     */
    private void onMethodCall(j_2 call, k_2.d_2 result) {
        if (call.a.equals("start")) {
            this.startVpn(call, new MainThreadResult(result));
            return;
        }
        if (call.a.equals("status")) {
            this.getStatus(call, new MainThreadResult(result));
            return;
        }
        if (call.a.equals("stop")) {
            this.stopVpn(call, new MainThreadResult(result));
            return;
        }
        if (call.a.equals("api")) {
            this.invokeApi(call, new MainThreadResult(result));
        }
    }

    public void invokeApi(j_2 call, MainThreadResult result) {
        // The native call runs on its own thread so it does not hold up the dispatching thread;
        // MainThreadResult moves the reply back to the main looper.
        new Thread() {
            @Override
            public void run() {
                try {
                    String output = Api.api(call.a("method").toString(), call.a("args").toString());
                    result.a(output);
                } catch (Exception e) {
                    // Failures come back as an ordinary reply prefixed "error:", not through b;
                    // every method here follows the same convention.
                    result.a("error:" + e.getMessage());
                }
            }
        }.start();
    }

    public void startVpn(j_2 call, MainThreadResult result) {
        try {
            // An existing tun0 is taken as already connected, so the caller is answered at once
            // and nothing is restarted.
            NetworkInterface iface = NetworkInterface.getByName("tun0");
            if (iface != null) {
                result.a("connected");
                return;
            }
            // Both fields are stored before prepare because the service thread reads them later,
            // whether it starts directly below or after the dialog in onActivityResult.
            ToyVpnService.pendingCall = call;
            ToyVpnService.pendingResult = result;
            // VpnService.prepare returns an Intent when the user still has to grant consent, and
            // null once it has been granted.
            Intent intent = VpnService.prepare(this);
            if (intent != null) {
                startActivityForResult(intent, 9);
            } else {
                startService(new Intent(this, ToyVpnService.class).setAction("start"));
            }
        } catch (Exception e) {
            result.a("error:" + e.getMessage());
        }
    }

    public void getStatus(j_2 call, MainThreadResult result) {
        try {
            NetworkInterface iface = NetworkInterface.getByName("tun0");
            result.a(iface == null ? "disconnected" : "connected");
        } catch (Exception e) {
            result.a("error:" + e.getMessage());
        }
    }

    public void stopVpn(j_2 call, MainThreadResult result) {
        try {
            NetworkInterface iface = NetworkInterface.getByName("tun0");
            if (iface == null) {
                result.a("disconnected");
                return;
            }
            // Only the reply target is needed here; the stop path never reads pendingCall.
            ToyVpnService.pendingResult = result;
            startService(new Intent(this, ToyVpnService.class).setAction("stop"));
        } catch (Exception e) {
            result.a("error:" + e.getMessage());
        }
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        // 9 is the request code of the VPN permission dialog
        if (request == 9) {
            if (result != RESULT_OK) {
                // With consent refused the service is never started, so this is the only place the
                // pending start request is answered.
                ToyVpnService.pendingResult.a("disconnected");
                return;
            }
            startService(new Intent(this, ToyVpnService.class).setAction("start"));
            return;
        }
        // Any other request code is left to the superclass.
        super.onActivityResult(request, result, data);
    }

    // Forwards every reply to the wrapped result on the main thread.
    public static class MainThreadResult implements k_2.d_2 {
        private final k_2.d_2 delegate;
        private final Handler handler;

        MainThreadResult(k_2.d_2 result) {
            delegate = result;
            // Bound to the main looper, so replies produced on the "vpn" thread or the api thread
            // are delivered on the main thread.
            handler = new Handler(Looper.getMainLooper());
        }

        @Override
        public void a(Object value) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    delegate.a(value);
                }
            });
        }

        @Override
        public void b(String code, String message, Object details) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    delegate.b(code, message, details);
                }
            });
        }

        @Override
        public void c() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    delegate.c();
                }
            });
        }
    }
}

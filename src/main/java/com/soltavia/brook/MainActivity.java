/*
 * Connects the Flutter "brook/vpn" channel to BrookVPNService. Each handler uses the presence of a
 * network interface named tun0 as the running state. start stores the call and result in the
 * service's static fields and asks for VPN consent only if it is needed. onActivityResult then
 * launches the service or reports a denial. stop answers "OK" directly when tun0 is absent;
 * otherwise it gives its result to the service to answer.
 */
package com.soltavia.brook;

import android.content.Intent;
import android.net.VpnService;
import android.os.Bundle;

import io.flutter.app.FlutterActivity;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugins.GeneratedPluginRegistrant;

import java.net.NetworkInterface;

public class MainActivity extends FlutterActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GeneratedPluginRegistrant.registerWith(this);
        new MethodChannel(getFlutterView(), "brook/vpn").setMethodCallHandler(new MethodChannel.MethodCallHandler() {
            @Override
            public void onMethodCall(MethodCall call, MethodChannel.Result result) {
                if (call.method.equals("started")) {
                    MainActivity.this.started(call, result);
                } else if (call.method.equals("start")) {
                    MainActivity.this.start(call, result);
                } else if (call.method.equals("stop")) {
                    MainActivity.this.stop(call, result);
                } else {
                    // Method names other than started, start and stop are rejected.
                    result.notImplemented();
                }
            }
        });

    }

    public void started(MethodCall call, MethodChannel.Result result) {
        try {
            // Answers "Yes" when tun0 exists and "No" otherwise; an I/O error while looking it up
            // becomes an error reply.
            NetworkInterface nif = NetworkInterface.getByName("tun0");
            if (nif == null) {
                result.success("No");
            } else {
                result.success("Yes");
            }
        } catch (Exception e) {
            result.error("UNAVAILABLE", e.getMessage(), null);
        }
    }

    public void start(MethodCall call, MethodChannel.Result result) {
        try {
            NetworkInterface nif = NetworkInterface.getByName("tun0");
            // A second start is refused while tun0 exists.
            if (nif != null) {
                result.error("UNAVAILABLE", "VPN has already been started", null);
                return;
            }

            // These must be set before the service starts because run() reads them, and the denial
            // branch in onActivityResult also answers through result.
            BrookVPNService.call = call;
            BrookVPNService.result = result;
            // prepare() returns null when consent is already granted, so the consent outcome is
            // handled directly as RESULT_OK.
            Intent intent = VpnService.prepare(this);
            if (intent != null) {
                startActivityForResult(intent, 0);
            } else {
                onActivityResult(0, RESULT_OK, null);
            }

        } catch (Exception e) {
            result.error("UNAVAILABLE", e.getMessage(), null);
        }
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        // 0 is the request code of the VPN consent dialog; other results belong to plugins.
        if (request != 0) {
            super.onActivityResult(request, result, data);
            return;
        }
        if (result == RESULT_OK) {
            Intent intent = new Intent(this, BrookVPNService.class).setAction("start");
            startService(intent);
        } else {
            // The denial is answered through the result stored by start().
            BrookVPNService.result.error("UNAVAILABLE", "VPN permission denied", null);
        }
    }

    public void stop(MethodCall call, MethodChannel.Result result) {
        try {
            NetworkInterface nif = NetworkInterface.getByName("tun0");
            if (nif == null) {
                // Nothing is running, so the request succeeds without contacting the service.
                result.success("OK");
            } else {
                // The service's stop() answers through this result.
                BrookVPNService.result = result;
                Intent intent = new Intent(this, BrookVPNService.class).setAction("stop");
                startService(intent);
            }
        } catch (Exception e) {
            result.error("UNAVAILABLE", e.getMessage(), null);
        }
    }
}

package com.soltavia.brook;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;

import io.flutter.app.FlutterActivity;
import io.flutter.embedding.android.d_2;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowVpnService;

import s0.j_2;
import s0.k_2;

/**
 * The Dart side's example: starts an activity under Robolectric, delivers calls on its channel and
 * prints each reply. It also does Android's part that Robolectric leaves to its caller: it answers
 * the VPN consent dialog and runs the services that the activity starts.
 * mvn -q test -Dtest=DartSide -Dactivity=class -Dcalls='method [JSON]; ...' [-Dconsent=deny] [-Dinstalled=pkg,pkg]
 */
@RunWith(RobolectricTestRunner.class)
public class DartSide {
    /** accept; deny; or revoked: the dialog is accepted but the consent is gone when the tunnel is built. */
    public String consent = "accept";
    public Activity activity;
    public final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private volatile String reply;
    private int startId;

    @Test
    public void run() throws Exception {
        String installed = System.getProperty("installed", "");
        open(System.getProperty("activity"), installed.isEmpty() ? new String[0] : installed.split(","));
        consent = System.getProperty("consent", consent);
        for (String call : System.getProperty("calls", "").split(";")) {
            String[] parts = call.trim().split(" ", 2);
            System.out.println(parts[0] + " -> " + call(parts[0], parts.length > 1 ? parts[1] : null));
        }
    }

    public DartSide open(String activityClass, String... installed) throws Exception {
        for (String app : installed) {
            PackageInfo info = new PackageInfo();
            info.packageName = app;
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = app;
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        }
        activity = Robolectric.buildActivity(Class.forName(activityClass).asSubclass(Activity.class)).setup().get();
        return this;
    }

    /** Delivers one call on the activity's channel and waits for its reply. */
    public String call(String method, String arguments) throws Exception {
        JSONObject args = arguments == null ? null : new JSONObject(arguments);
        return reply(result -> {
            if (activity instanceof FlutterActivity) {
                ((FlutterActivity) activity).getFlutterView().handlers.get("brook/vpn").onMethodCall(new MethodCall(method, args), result);
            } else {
                ((d_2) activity).engine.i().k().handlers.get("api").a(new j_2(method, args), result);
            }
        });
    }

    /** Hands a new reply to send and plays Android's part until the reply comes, 5 s at most. */
    public String reply(Consumer<Reply> send) throws Exception {
        reply = null;
        send.accept(new Reply());
        for (long end = System.currentTimeMillis() + 5000; reply == null && System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            ShadowActivity.IntentForResult dialog = shadowOf(activity).getNextStartedActivityForResult();
            if (dialog != null && consent.equals("deny")) {
                shadowOf(activity).receiveResult(dialog.intent, Activity.RESULT_CANCELED, null);
            } else if (dialog != null) {
                if (!consent.equals("revoked")) {
                    ShadowVpnService.setPrepareResult(null);
                }
                shadowOf(activity).receiveResult(dialog.intent, Activity.RESULT_OK, null);
            }
            for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
                startService(intent);
            }
        }
        return reply == null ? "no reply" : reply;
    }

    /** Runs a started service on the one instance of its class, as Android does. */
    private void startService(Intent intent) throws Exception {
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> service = services.get(name);
        if (service == null) {
            service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
            services.put(name, service);
        } else {
            service.withIntent(intent);
        }
        service.startCommand(0, ++startId);
    }

    /** Takes one answer, as Flutter does: a second one throws. */
    public class Reply implements MethodChannel.Result, k_2.d_2 {
        private boolean answered;

        private void answer(String value) {
            if (answered) {
                throw new IllegalStateException("Reply already submitted");
            }
            answered = true;
            reply = value;
        }

        public void success(Object result) {
            answer(String.valueOf(result));
        }

        public void error(String code, String message, Object details) {
            answer("error " + code + ": " + message);
        }

        public void notImplemented() {
            answer("not implemented");
        }

        public void a(Object result) {
            success(result);
        }

        public void b(String code, String message, Object details) {
            error(code, message, details);
        }

        public void c() {
            notImplemented();
        }
    }
}

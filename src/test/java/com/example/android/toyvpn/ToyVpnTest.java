/*
 * Drives MainActivity's api channel through DartSide under Robolectric, with no tun0, and checks
 * each reply string. Every test opens a fresh activity with org.a and org.b installed, and start()
 * builds each start request. The stop and protect tests also reach ToyVpnService directly.
 */
package com.example.android.toyvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.soltavia.brook.DartSide;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

// Channel api on a machine without tun0.
@RunWith(RobolectricTestRunner.class)
public class ToyVpnTest {

    private DartSide open() throws Exception {
        return new DartSide().open("com.example.android.toyvpn.MainActivity", "org.a", "org.b");
    }

    private static String start(String fields) {
        // The s field is one space-separated string: five placeholders, two DNS servers at indexes
        // 5 and 6, then the caller's fields from index 7 on.
        return "{\"s\":\"a b c d e 8.8.8.8 2001:4860:4860::8888 " + fields + "\"}";
    }

    @Test
    public void statusIsDisconnectedWithoutTun0() throws Exception {
        assertEquals("disconnected", open().call("status", null));
    }

    @Test
    public void startConnectsWithEitherDnsServerAndEitherAppList() throws Exception {
        DartSide dart = open();
        // The Java \\n becomes a JSON escape, so one field holds the list org.a newline org.b; _
        // leaves the other list out.
        assertEquals("connected", dart.call("start", start("4 org.a\\norg.b _")));
        assertEquals("connected", dart.call("start", start("6 _ org.a")));
    }

    @Test
    public void startFailsWithTooFewFieldsOrBothAppLists() throws Exception {
        DartSide dart = open();
        // Only three fields exist, so reading index 7 throws, and its message comes back after
        // error:.
        assertEquals("error:Index 7 out of bounds for length 3", dart.call("start", "{\"s\":\"a b c\"}"));
        assertEquals("error:addAllowedApplication already called", dart.call("start", start("4 org.a org.b")));
    }

    @Test
    public void declinedConsentIsDisconnected() throws Exception {
        DartSide dart = open();
        dart.consent = "deny";
        assertEquals("disconnected", dart.call("start", start("4 _ _")));
    }

    @Test
    public void stopAnswersAtOnceOrThroughTheService() throws Exception {
        DartSide dart = open();
        assertEquals("disconnected", dart.call("stop", null));
        assertEquals("connected", dart.call("start", start("4 _ _")));
        // The reply becomes the service's pending result and DartSide runs the stop intent, so the
        // service answers, not the activity.
        assertEquals("disconnected", dart.reply(result -> {
            ToyVpnService.pendingResult = new MainActivity.MainThreadResult(result);
            dart.activity.startService(new Intent(dart.activity, ToyVpnService.class).setAction("stop"));
        }));
        dart.services.get(ToyVpnService.class.getName()).destroy();
        // Idling runs whatever destroy posted to the main looper before the test ends.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void apiAnswersWithTheCoreOrAnError() throws Exception {
        DartSide dart = open();
        assertEquals("ping {}", dart.call("api", "{\"method\":\"ping\",\"args\":\"{}\"}"));
        // With no method key, j_2.a returns null, calling toString on it throws, and the handler
        // reports that message.
        assertEquals("error:Cannot invoke \"Object.toString()\" because the return value of \"s0.j_2.a(String)\" is null",
                dart.call("api", "{\"args\":\"{}\"}"));
    }

    @Test
    public void otherMethodsGetNoReply() throws Exception {
        // No handler answers restart, so reply() waits its five seconds and returns no reply.
        assertEquals("no reply", open().call("restart", null));
    }

    @Test
    public void protectFDThrowsForWhatIsNotASocket() throws Exception {
        ToyVpnService service = Robolectric.buildService(ToyVpnService.class).create().get();
        try (ParcelFileDescriptor file = ParcelFileDescriptor.open(new File("/dev/null"), ParcelFileDescriptor.MODE_READ_ONLY)) {
            // /dev/null is not a socket:[ link under /proc/self/fd, so the protect shadow refuses
            // it.
            assertEquals("protect socket failed", assertThrows(Exception.class, () -> service.new SocketProtector().protectFD(file.getFd())).getMessage());
        }
    }
}

/*
 * Drives brook/vpn on com.soltavia.brook.MainActivity through DartSide under Robolectric and
 * checks each reply. Each test sets mob.w and installs org.a and org.b before opening. The stop
 * and protect tests also reach BrookVPNService directly.
 */
package com.soltavia.brook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.content.Intent;
import android.os.ParcelFileDescriptor;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

// Channel brook/vpn on a machine without tun0.
@RunWith(RobolectricTestRunner.class)
public class BrookVpnTest {
    /**
     * Start arguments for every start call here: the address is loopback and the user name is
     * empty.
     */
    private static final String START = "{\"Type\":\"server\",\"Server\":\"127.0.0.1:9999\",\"UserName\":\"\",\"Password\":\"p\"}";

    private DartSide open() throws Exception {
        // mob.w is the newline-separated app list, and it is read at start, as the test that
        // changes it after open shows.
        System.setProperty("mob.w", "org.a\norg.b");
        return new DartSide().open("com.soltavia.brook.MainActivity", "org.a", "org.b");
    }

    @Test
    public void startedIsNoWithoutTun0() throws Exception {
        assertEquals("No", open().call("started", null));
    }

    @Test
    public void startBuildsTheTunnelAndHandsItToTheCore() throws Exception {
        assertEquals("OK", open().call("start", START));
    }

    @Test
    public void startFailsForAnAppThatIsNotInstalled() throws Exception {
        DartSide dart = open();
        System.setProperty("mob.w", "org.a\norg.c");
        assertEquals("error UNAVAILABLE: org.c", dart.call("start", START));
        // A second attempt fails the same way, so the first failure leaves nothing behind that
        // changes it.
        assertEquals("error UNAVAILABLE: org.c", dart.call("start", START));
    }

    @Test
    public void declinedConsentIsAnError() throws Exception {
        DartSide dart = open();
        dart.consent = "deny";
        assertEquals("error UNAVAILABLE: VPN permission denied", dart.call("start", START));
    }

    @Test
    public void startFailsWithoutConsentWhenTheTunnelIsBuilt() throws Exception {
        DartSide dart = open();
        // The dialog is accepted but prepare still asks for consent, so the establish shadow
        // returns null.
        dart.consent = "revoked";
        assertEquals("error UNAVAILABLE: Build VPN Failed", dart.call("start", START));
    }

    @Test
    public void stopAnswersAtOnceOrThroughTheService() throws Exception {
        DartSide dart = open();
        assertEquals("OK", dart.call("stop", null));
        assertEquals("OK", dart.call("start", START));
        assertEquals("OK", dart.reply(result -> {
            // Handing the reply to the service makes the stop intent's answer come from
            // BrookVPNService.
            BrookVPNService.result = result;
            dart.activity.startService(new Intent(dart.activity, BrookVPNService.class).setAction("stop"));
        }));
        dart.services.get(BrookVPNService.class.getName()).destroy();
    }

    @Test
    public void otherMethodsAreNotImplemented() throws Exception {
        // An unknown method gets notImplemented.
        assertEquals("not implemented", open().call("restart", null));
    }

    @Test
    public void protectFdThrowsForWhatIsNotASocket() throws Exception {
        BrookVPNService service = Robolectric.buildService(BrookVPNService.class).create().get();
        try (ParcelFileDescriptor file = ParcelFileDescriptor.open(new File("/dev/null"), ParcelFileDescriptor.MODE_READ_ONLY)) {
            // As with ToyVpnService, the protect shadow refuses /dev/null.
            assertEquals("protect socket failed", assertThrows(Exception.class, () -> service.new FuckAndroid().protectFd(file.getFd())).getMessage());
        }
    }
}

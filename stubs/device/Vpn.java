// Stand-in for the parts of Android's VPN system that Robolectric, the host, leaves out: Robolectric
// shadows, listed in src/test/resources/robolectric.properties. The tunnel is a descriptor on /dev/null.
package device;

import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import com.google.common.net.InetAddresses;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowParcelFileDescriptor;
import org.robolectric.shadows.ShadowVpnService;

public class Vpn {

    @Implements(VpnService.class)
    public static class Service extends ShadowVpnService {
        // Only a socket of this process can be kept out of the tunnel.
        @Implementation
        protected boolean protect(int fd) {
            try {
                return Files.readSymbolicLink(Paths.get("/proc/self/fd/" + fd)).toString().startsWith("socket:[");
            } catch (Exception e) {
                return false;
            }
        }
    }

    // Addresses are numeric only, as on Android; Android's own rules on the app lists stay.
    @Implements(VpnService.Builder.class)
    public static class Builder {
        @RealObject
        private VpnService.Builder builder;

        @Implementation
        protected VpnService.Builder addAddress(String address, int prefixLength) {
            return builder.addAddress(InetAddresses.forString(address), prefixLength);
        }

        @Implementation
        protected VpnService.Builder addRoute(String address, int prefixLength) {
            return builder.addRoute(InetAddresses.forString(address), prefixLength);
        }

        @Implementation
        protected VpnService.Builder addDnsServer(String address) {
            return builder.addDnsServer(InetAddresses.forString(address));
        }

        @Implementation
        protected void verifyApp(String packageName) throws PackageManager.NameNotFoundException {
            RuntimeEnvironment.getApplication().getPackageManager().getApplicationInfo(packageName, 0);
        }

        // Without the user's consent there is no tunnel, as on Android.
        @Implementation
        protected ParcelFileDescriptor establish() throws FileNotFoundException {
            if (VpnService.prepare(RuntimeEnvironment.getApplication()) != null) {
                return null;
            }
            return ParcelFileDescriptor.open(new File("/dev/null"), ParcelFileDescriptor.MODE_READ_WRITE);
        }
    }

    @Implements(ParcelFileDescriptor.class)
    public static class Descriptor extends ShadowParcelFileDescriptor {
        @Implementation
        protected int detachFd() {
            return getFd();
        }
    }
}

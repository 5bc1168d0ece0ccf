package com.soldefen.host;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Stand-in for the tun device (Robolectric shadow of VpnService.Builder): the JVM can't parse
 * addresses the way Android's String overloads do, and there is no kernel tun to create, so the
 * addresses are taken as given and establish hands out a descriptor of /dev/null.
 */
@Implements(VpnService.Builder.class)
public class ShadowTunBuilder {
    @RealObject
    private VpnService.Builder realBuilder;

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        return realBuilder;
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws FileNotFoundException {
        // This always returns a descriptor, unlike Android, where establish gives null if the app
        // is not prepared or consent was revoked.
        return ParcelFileDescriptor.open(new File("/dev/null"), ParcelFileDescriptor.MODE_READ_WRITE);
    }
}

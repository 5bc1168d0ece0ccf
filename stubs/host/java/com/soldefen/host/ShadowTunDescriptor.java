package com.soldefen.host;

import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowParcelFileDescriptor;

/**
 * Stand-in for the tun device's descriptor: Robolectric's ParcelFileDescriptor shadow plus
 * detachFd, which hands the native side the descriptor's number.
 */
@Implements(ParcelFileDescriptor.class)
public class ShadowTunDescriptor extends ShadowParcelFileDescriptor {

    @Implementation
    protected int detachFd() {
        // Unlike Android, the descriptor stays owned here and closes with it.
        return getFd();
    }
}

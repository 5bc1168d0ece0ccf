/*
 * Defines the callback that listeners implement to hear VPN state changes, plus the binder
 * marshalling for cross-process calls. Stub receives transactions and dispatches them to the local
 * implementation, while Proxy writes calls onto a remote IBinder. Both sides must agree on the
 * descriptor string and on transaction code 1 for a running change and 2 for stopped.
 */
package com.soldefen.vpnlib;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IRunningStateListener extends IInterface {

    public void onVpnRunningChanged(boolean isRunning) throws RemoteException;

    public void onVpnStopped() throws RemoteException;

    public static abstract class Stub extends Binder implements
            IRunningStateListener {
        /**
         * Used when the listener lives in another process; each call is a synchronous transaction
         * (flags 0) that waits for the reply and rethrows any exception the other side wrote.
         */
        private static class Proxy implements IRunningStateListener {
            private IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            public IBinder asBinder() {
                return remote;
            }

            public void onVpnRunningChanged(boolean isRunning) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.soldefen.vpnlib.IRunningStateListenerInterface");
                    // The boolean travels as an int, 1 for true and 0 for false; onTransact reads
                    // any nonzero value as true.
                    _data.writeInt((isRunning ? 1 : 0));
                    this.remote.transact(1, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    // Recycling in finally returns both parcels to the pool even when transact or
                    // readException throws.
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void onVpnStopped() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.soldefen.vpnlib.IRunningStateListenerInterface");
                    this.remote.transact(2, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }

        public Stub() {
            attachInterface(this, "com.soldefen.vpnlib.IRunningStateListenerInterface");
        }

        /**
         * A binder from this process yields the local object itself, so calls skip marshalling;
         * any other binder is wrapped in a Proxy, and null yields null.
         */
        public static IRunningStateListener asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface("com.soldefen.vpnlib.IRunningStateListenerInterface");
            if ((iin != null) && ((iin instanceof IRunningStateListener))) {
                return (IRunningStateListener) iin;
            }
            return new Proxy(obj);
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            switch (code) {
                // Answers the framework's query for this interface's descriptor.
                case INTERFACE_TRANSACTION:
                    reply.writeString("com.soldefen.vpnlib.IRunningStateListenerInterface");
                    return true;
                case 1:
                    // Rejects a parcel whose interface token does not match this descriptor.
                    data.enforceInterface("com.soldefen.vpnlib.IRunningStateListenerInterface");
                    boolean _arg0 = data.readInt() != 0;
                    onVpnRunningChanged(_arg0);
                    reply.writeNoException();
                    return true;
                case 2:
                    data.enforceInterface("com.soldefen.vpnlib.IRunningStateListenerInterface");
                    onVpnStopped();
                    reply.writeNoException();
                    return true;
            }
            // Unknown codes fall through to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }
    }
}

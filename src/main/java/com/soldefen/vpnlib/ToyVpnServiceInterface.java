/*
 * Defines a Binder interface through which a client asks the VPN service whether it is running,
 * establishing or stopped, and registers or unregisters an IRunningStateListener. Stub is the
 * service-side base: asInterface returns the local object when the binder is in the same process
 * and otherwise wraps it in Proxy, whose calls write parcels and call transact. On the receiving
 * side onTransact checks the interface token, dispatches by code to the abstract methods and
 * writes a no-exception header before any result. Proxy and onTransact must agree on codes 1 to 5:
 * isVpnRunning, isVpnEstablishing, isVpnStopped, register, unregister.
 */
package com.soldefen.vpnlib;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * State interface of the VPN service for bound clients, written out by hand as Binder stub and
 * proxy code in the style of IRunningStateListener.
 */
public interface ToyVpnServiceInterface extends IInterface {

    public boolean isVpnRunning() throws RemoteException;

    public boolean isVpnEstablishing() throws RemoteException;

    public boolean isVpnStopped() throws RemoteException;

    public void register(IRunningStateListener cb) throws RemoteException;

    public void unregister(IRunningStateListener cb) throws RemoteException;

    public static abstract class Stub extends Binder implements ToyVpnServiceInterface {
        /**
         * Every proxy call writes this as its interface token, enforceInterface checks it, and
         * queryLocalInterface uses it as the lookup key, so changing it on one side only makes
         * each transaction fail the check.
         */
        private static final String DESCRIPTOR = "com.soldefen.vpnlib.ToyVpnServiceInterface";

        private static class Proxy implements ToyVpnServiceInterface {
            private IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            public IBinder asBinder() {
                return remote;
            }

            /**
             * Codes 1 to 3 carry no arguments and answer an int, 1 for true and 0 for false.
             */
            private boolean query(int code) throws RemoteException {
                // Both parcels come from the platform pool and are recycled in finally, so they go
                // back even when transact or readException throws.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Flags 0 makes the call synchronous, so the reply is filled in when transact
                    // returns.
                    this.remote.transact(code, _data, _reply, 0);
                    // Rethrows an exception written on the service side; it must be read before
                    // the int because writeNoException comes ahead of the result.
                    _reply.readException();
                    return _reply.readInt() != 0;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Codes 4 and 5 carry the listener's binder.
             */
            private void send(int code, IRunningStateListener cb) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // A null listener travels as a null binder, and onTransact then passes null to
                    // register or unregister.
                    _data.writeStrongBinder(cb != null ? cb.asBinder() : null);
                    this.remote.transact(code, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public boolean isVpnRunning() throws RemoteException {
                return query(1);
            }

            public boolean isVpnEstablishing() throws RemoteException {
                return query(2);
            }

            public boolean isVpnStopped() throws RemoteException {
                return query(3);
            }

            public void register(IRunningStateListener cb) throws RemoteException {
                send(4, cb);
            }

            public void unregister(IRunningStateListener cb) throws RemoteException {
                send(5, cb);
            }
        }

        public Stub() {
            // Registers this object under the descriptor so that queryLocalInterface in
            // asInterface finds it for callers in the same process.
            attachInterface(this, DESCRIPTOR);
        }

        public static ToyVpnServiceInterface asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // In the same process the Stub itself comes back and calls skip parceling; across
            // processes this is null and a Proxy is built around the binder.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if ((iin != null) && ((iin instanceof ToyVpnServiceInterface))) {
                return (ToyVpnServiceInterface) iin;
            }
            return new Proxy(obj);
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            switch (code) {
                // The framework sends this code to learn which interface a binder implements, so
                // it answers with the descriptor alone.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case 1:
                case 2:
                case 3:
                    data.enforceInterface(DESCRIPTOR);
                    // Only codes 1 to 3 reach this line, so any code other than 1 or 2 here is 3,
                    // isVpnStopped.
                    boolean _result = code == 1 ? isVpnRunning() : code == 2 ? isVpnEstablishing() : isVpnStopped();
                    reply.writeNoException();
                    // The boolean goes over the wire as 1 or 0, matching readInt() != 0 in
                    // Proxy.query.
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                case 4:
                case 5:
                    data.enforceInterface(DESCRIPTOR);
                    // asInterface yields null when the caller sent a null binder.
                    IRunningStateListener _arg0 = IRunningStateListener.Stub.asInterface(data.readStrongBinder());
                    if (code == 4) {
                        register(_arg0);
                    } else {
                        unregister(_arg0);
                    }
                    reply.writeNoException();
                    return true;
            }
            // Codes this switch does not handle fall through to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }
    }
}

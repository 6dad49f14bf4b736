/*
 * Defines the one-method Binder interface through which an implementation sends
 * onResponse(command, result) to the callback passed to INpAccountService.invoke. Stub unpacks the
 * two optional Bundles in onTransact and dispatches them to the implementation; Proxy writes them
 * in the same order and waits for the reply.
 */
package com.draratro.snei.np.android.account;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface INpAccountServiceCallback extends IInterface {

    public static abstract class Stub extends Binder implements INpAccountServiceCallback {

        /**
         * Must match the token written by Proxy.onResponse, or enforceInterface rejects the call.
         */
        private static final String DESCRIPTOR = "com.draratro.snei.np.android.account.INpAccountServiceCallback";

        static final int TRANSACTION_onResponse = IBinder.FIRST_CALL_TRANSACTION;

        public Stub() {
            super();
            this.attachInterface(this, DESCRIPTOR);
        }

        public static INpAccountServiceCallback asInterface(IBinder obj) {
            // Null yields null. A binder from this process returns the Stub directly; any other
            // binder gets a Proxy.
            if ((obj == null)) {
                return null;
            }
            IInterface iface = obj.queryLocalInterface(DESCRIPTOR);
            if (iface == null || !(iface instanceof INpAccountServiceCallback)) {
                return new Proxy(obj);
            }

            return (INpAccountServiceCallback)iface;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_onResponse: {
                    data.enforceInterface(DESCRIPTOR);
                    // Two Bundles follow, each after its own presence flag, read in the order
                    // Proxy.onResponse wrote them: command first, then result.
                    Bundle param0 = null;
                    if (data.readInt() != 0) {
                        param0 = Bundle.CREATOR.createFromParcel(data);
                    } else {
                        param0 = null;
                    }
                    Bundle param1 = null;
                    if (data.readInt() != 0) {
                        param1 = Bundle.CREATOR.createFromParcel(data);
                    } else {
                        param1 = null;
                    }
                    onResponse(param0, param1);
                    // The reply carries only the no-exception header.
                    reply.writeNoException();
                    return true;
                }
                default: {
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        @Override
        public IBinder asBinder() {

            return this;
        }

        private static class Proxy implements INpAccountServiceCallback {

            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {

                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            public void onResponse(Bundle command, Bundle result)
                    throws RemoteException {
                // Either argument may be null; each is encoded as 0, or as 1 followed by the
                // Bundle.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if (command != null) {
                        _data.writeInt(1);
                        command.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    if (result != null) {
                        _data.writeInt(1);
                        result.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    // Not one-way: the caller blocks until the callback's onTransact returns, and
                    // readException rethrows any exception it reported.
                    mRemote.transact(Stub.TRANSACTION_onResponse, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }

    public void onResponse(Bundle command, Bundle result) throws RemoteException;
}

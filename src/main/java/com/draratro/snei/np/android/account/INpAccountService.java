/*
 * Defines a Binder interface with three calls: invoke, cancel and cancelAll. Stub is the
 * implementing side: asInterface hands callers either the Stub itself or a Proxy, and onTransact
 * unpacks each Parcel by transaction code and calls the implementation. Proxy is the calling side;
 * it writes arguments in exactly the order onTransact reads them, then reads the reply header and
 * result. invoke also passes an INpAccountServiceCallback binder that the implementation can call
 * back through.
 */
package com.draratro.snei.np.android.account;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface INpAccountService extends IInterface {

    public static abstract class Stub extends Binder implements INpAccountService {

        /**
         * Token written by each Proxy call and checked by enforceInterface in onTransact. Both
         * sides must use the same string, or the call fails with SecurityException.
         */
        private static final String DESCRIPTOR = "com.draratro.snei.np.android.account.INpAccountService";

        /**
         * Codes count up from FIRST_CALL_TRANSACTION, and Proxy and onTransact must agree on each
         * one.
         */
        static final int TRANSACTION_invoke = IBinder.FIRST_CALL_TRANSACTION;

        static final int TRANSACTION_cancel = IBinder.FIRST_CALL_TRANSACTION + 1;

        static final int TRANSACTION_cancelAll = IBinder.FIRST_CALL_TRANSACTION + 2;

        public Stub() {
            super();
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns the Stub itself when the binder is local, so calls go direct; otherwise it wraps
         * the binder in a Proxy that marshals each call. Null yields null.
         */
        public static INpAccountService asInterface(IBinder obj) {

            if (obj == null) {
                return null;
            }
            IInterface iface = obj.queryLocalInterface(DESCRIPTOR);
            if (iface == null || !(iface instanceof INpAccountService)) {
                return new Proxy(obj);
            }
            return (INpAccountService)iface;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {

            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_invoke: {
                    data.enforceInterface(DESCRIPTOR);
                    Bundle param0 = null;
                    // This int is the presence flag written by Proxy.invoke: 0 means a null
                    // Bundle, and anything else means a Bundle follows.
                    if (data.readInt() != 0) {
                        param0 = Bundle.CREATOR.createFromParcel(data);
                    } else {
                        param0 = null;
                    }
                    // The callback binder becomes a callback Proxy unless it is local.
                    INpAccountServiceCallback arg1 = INpAccountServiceCallback.Stub.asInterface(data
                            .readStrongBinder());
                    int result0 = invoke(param0, arg1);
                    // writeNoException must precede the result, because the caller's readException
                    // reads that header first.
                    reply.writeNoException();
                    reply.writeInt(result0);
                    return true;
                }
                case TRANSACTION_cancel: {
                    data.enforceInterface(DESCRIPTOR);
                    int param0 = data.readInt();
                    cancel(param0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_cancelAll: {
                    data.enforceInterface(DESCRIPTOR);
                    cancelAll();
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

        private static class Proxy implements INpAccountService {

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

            public int invoke(Bundle command, INpAccountServiceCallback callback)
                    throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The write order here (token, flag, Bundle, binder) must match the read order
                    // in onTransact.
                    if (command != null) {
                        _data.writeInt(1);
                        command.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    _data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    // Flags 0 makes this a blocking call that waits for the reply.
                    mRemote.transact(Stub.TRANSACTION_invoke, _data, _reply, 0);
                    // Rethrows any exception the remote side wrote in place of the no-exception
                    // header.
                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            public void cancel(int id)
                    throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(id);
                    mRemote.transact(Stub.TRANSACTION_cancel, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void cancelAll()
                    throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_cancelAll, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

        }

    }

    public int invoke(Bundle command, INpAccountServiceCallback callback)
            throws RemoteException;

    public void cancel(int id)
            throws RemoteException;

    public void cancelAll()
            throws RemoteException;
}

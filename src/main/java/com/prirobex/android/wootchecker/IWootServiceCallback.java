/*
 * Defines a binder callback with two one-way calls: valueChanged, which carries an optional
 * Bundle, and errorMessage, which carries nothing. Stub is the receiving side: onTransact checks
 * the interface token, reads the arguments and dispatches to the subclass's methods. asInterface
 * returns the object itself when it lives in the caller's process, and otherwise wraps the binder
 * in a Proxy. Proxy is the sending side: it writes the token and arguments and transacts with
 * FLAG_ONEWAY, so the caller never waits for a reply. When transact returns false, the call goes
 * to the fallback registered through setDefaultImpl, if there is one.
 */
package com.prirobex.android.wootchecker;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IWootServiceCallback extends android.os.IInterface {
    public void valueChanged(Bundle value) throws RemoteException;

    public void errorMessage() throws RemoteException;

    /**
     * Default implementation for IWootServiceCallback.
     */
    public static class Default implements IWootServiceCallback {
        @Override
        public void valueChanged(Bundle value) throws RemoteException {
        }

        @Override
        public void errorMessage() throws RemoteException {
        }

        /**
         * Returns null because a Default is not backed by any binder; it serves only as a no-op
         * implementation, for example as the fallback passed to setDefaultImpl.
         */
        @Override
        public IBinder asBinder() {
            return null;
        }
    }

    /**
     * Local-side IPC implementation stub class.
     */
    public static abstract class Stub extends Binder implements IWootServiceCallback {
        /**
         * Proxy writes this token first and onTransact enforces it, so both ends must use the same
         * string; it is also the reply to INTERFACE_TRANSACTION.
         */
        private static final String DESCRIPTOR = "com.prirobex.android.wootchecker.IWootServiceCallback";

        /**
         * Construct the stub at attach it to the interface.
         */
        public Stub() {
            // Registering under DESCRIPTOR lets queryLocalInterface in asInterface find this
            // object, so callers in the same process skip marshalling.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an com.prirobex.android.wootchecker.IWootServiceCallback interface,
         * generating a proxy if needed.
         */
        public static IWootServiceCallback asInterface(IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // In-process case: calls become direct Java calls on the implementation, so the same
            // Bundle object reaches valueChanged without parceling.
            if (((iin != null) && (iin instanceof IWootServiceCallback))) {
                return ((IWootServiceCallback) iin);
            }
            // A new Proxy is made on each call for a remote binder; proxies share only the static
            // sDefaultImpl.
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            String descriptor = DESCRIPTOR;
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(descriptor);
                    return true;
                }
                case TRANSACTION_valueChanged: {
                    // Checks the token written by Proxy.writeInterfaceToken; a mismatch throws
                    // SecurityException before any argument is read.
                    data.enforceInterface(descriptor);
                    android.os.Bundle _arg0;
                    // Mirrors Proxy.valueChanged: 1 means a Bundle follows, 0 means null was sent,
                    // so reads must follow the order of the writes.
                    if ((0 != data.readInt())) {
                        _arg0 = android.os.Bundle.CREATOR.createFromParcel(data);
                    } else {
                        _arg0 = null;
                    }
                    this.valueChanged(_arg0);
                    // Nothing is written to reply because both calls are sent one-way.
                    return true;
                }
                case TRANSACTION_errorMessage: {
                    data.enforceInterface(descriptor);
                    this.errorMessage();
                    return true;
                }
                default: {
                    // Codes this interface does not define go to Binder, which handles the system
                    // codes and returns false for the rest.
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        private static class Proxy implements IWootServiceCallback {
            /**
             * Static and shared by every proxy; set at most once through setDefaultImpl.
             */
            public static IWootServiceCallback sDefaultImpl;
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

            @Override
            public void valueChanged(Bundle value) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if ((value != null)) {
                        _data.writeInt(1);
                        value.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    // FLAG_ONEWAY returns as soon as the call is queued, with a null reply parcel,
                    // so exceptions thrown by the receiver are not reported back here.
                    boolean _status = mRemote.transact(Stub.TRANSACTION_valueChanged, _data, null, Binder.FLAG_ONEWAY);
                    // A false status means the transaction was not handled, and the call is then
                    // forwarded to the registered fallback instead.
                    if (!_status && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().valueChanged(value);
                        return;
                    }
                } finally {
                    // Recycling in finally returns the parcel to the pool even when transact
                    // throws.
                    _data.recycle();
                }
            }

            @Override
            public void errorMessage() throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_errorMessage, _data, null, Binder.FLAG_ONEWAY);
                    if (!_status && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().errorMessage();
                        return;
                    }
                } finally {
                    _data.recycle();
                }
            }
        }

        /**
         * Codes are offsets from FIRST_CALL_TRANSACTION, and both sides must agree on them:
         * valueChanged is +0 and errorMessage is +1.
         */
        static final int TRANSACTION_valueChanged = (IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_errorMessage = (IBinder.FIRST_CALL_TRANSACTION + 1);

        /**
         * A second registration throws once a fallback is set; passing null returns false and
         * leaves the slot empty.
         */
        public static boolean setDefaultImpl(IWootServiceCallback impl) {
            if (Stub.Proxy.sDefaultImpl != null) {
                throw new IllegalStateException("setDefaultImpl() called twice");
            }
            if (impl != null) {
                Stub.Proxy.sDefaultImpl = impl;
                return true;
            }
            return false;
        }

        public static IWootServiceCallback getDefaultImpl() {
            return Stub.Proxy.sDefaultImpl;
        }
    }
}

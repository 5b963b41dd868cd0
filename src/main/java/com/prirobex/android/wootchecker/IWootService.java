/*
 * Binder interface through which a client drives a service. The client can register or unregister
 * a callback with a mode, ask for an immediate check, request the latest item by id, and clear the
 * notification. Stub is the service-side base: its onTransact unpacks each call by transaction
 * code and invokes the method on itself. Its nested Proxy is the client side, writing the same
 * arguments in the same order into a Parcel and sending them through mRemote.transact. asInterface
 * chooses between the local object and a Proxy, and Default supplies empty methods usable as a
 * fallback through setDefaultImpl.
 */
package com.prirobex.android.wootchecker;

public interface IWootService extends android.os.IInterface
{
  /** Local-side IPC implementation stub class. */
  abstract class Stub extends android.os.Binder implements com.prirobex.android.wootchecker.IWootService
  {
    /**
     * Interface token written first by every Proxy call and checked by enforceInterface in
     * onTransact; both sides must hold the same string or the call is rejected.
     */
    private static final java.lang.String DESCRIPTOR = "com.prirobex.android.wootchecker.IWootService";
    /** Construct the stub at attach it to the interface. */
    public Stub()
    {
      // Registers this object as the local implementation for DESCRIPTOR, which is what lets
      // queryLocalInterface in asInterface find it within the same process.
      this.attachInterface(this, DESCRIPTOR);
    }
    /**
     * Cast an IBinder object into an com.prirobex.android.wootchecker.IWootService interface,
     * generating a proxy if needed.
     */
    public static com.prirobex.android.wootchecker.IWootService asInterface(android.os.IBinder obj)
    {
      // A null binder maps to a null interface; this is also how a null callback sent by Proxy
      // reaches registerCallback as null.
      if ((obj==null)) {
        return null;
      }
      // Within the same process the binder is the Stub itself and is returned directly, so calls
      // skip marshalling. From another process, a Proxy wraps the binder instead.
      android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
      if (((iin!=null)&&(iin instanceof com.prirobex.android.wootchecker.IWootService))) {
        return ((com.prirobex.android.wootchecker.IWootService)iin);
      }
      return new com.prirobex.android.wootchecker.IWootService.Stub.Proxy(obj);
    }
    @Override public android.os.IBinder asBinder()
    {
      return this;
    }
    /**
     * Each case reads arguments in exactly the order the matching Proxy method writes them;
     * changing one side without the other misreads the Parcel.
     */
    @Override public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException
    {
      java.lang.String descriptor = DESCRIPTOR;
      switch (code)
      {
        // Answers the framework's descriptor query without checking an interface token.
        case INTERFACE_TRANSACTION:
        {
          reply.writeString(descriptor);
          return true;
        }
        case TRANSACTION_registerCallback:
        {
          // Throws SecurityException if the caller's leading token does not match DESCRIPTOR.
          data.enforceInterface(descriptor);
          com.prirobex.android.wootchecker.IWootServiceCallback _arg0;
          // The callback arrives as a binder and is turned back into an interface, which is a
          // Proxy when the callback lives in another process.
          _arg0 = com.prirobex.android.wootchecker.IWootServiceCallback.Stub.asInterface(data.readStrongBinder());
          int _arg1;
          _arg1 = data.readInt();
          this.registerCallback(_arg0, _arg1);
          // Marks success so that the caller's readException returns normally.
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_unregisterCallback:
        {
          data.enforceInterface(descriptor);
          com.prirobex.android.wootchecker.IWootServiceCallback _arg0;
          _arg0 = com.prirobex.android.wootchecker.IWootServiceCallback.Stub.asInterface(data.readStrongBinder());
          this.unregisterCallback(_arg0);
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_checkNow:
        {
          data.enforceInterface(descriptor);
          this.checkNow();
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_getLatest:
        {
          data.enforceInterface(descriptor);
          int _arg0;
          _arg0 = data.readInt();
          this.getLatest(_arg0);
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_clearNotification:
        {
          data.enforceInterface(descriptor);
          this.clearNotification();
          reply.writeNoException();
          return true;
        }
        default:
        {
          // Unknown codes go to Binder, which handles its own codes and returns false for the
          // rest.
          return super.onTransact(code, data, reply, flags);
        }
      }
    }
    /**
     * Client side. Every method obtains two Parcels and sends a synchronous transaction; flags 0
     * means the caller waits for the reply. Both Parcels are recycled in finally, even when an
     * exception is thrown.
     */
    private static class Proxy implements com.prirobex.android.wootchecker.IWootService
    {
      private android.os.IBinder mRemote;
      Proxy(android.os.IBinder remote)
      {
        mRemote = remote;
      }
      @Override public android.os.IBinder asBinder()
      {
        return mRemote;
      }
      public java.lang.String getInterfaceDescriptor()
      {
        return DESCRIPTOR;
      }
      @Override public void registerCallback(com.prirobex.android.wootchecker.IWootServiceCallback callback, int mode) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          // A null callback is sent as a null binder.
          _data.writeStrongBinder((((callback!=null))?(callback.asBinder()):(null)));
          _data.writeInt(mode);
          boolean _status = mRemote.transact(Stub.TRANSACTION_registerCallback, _data, _reply, 0);
          // transact returns false when the remote side did not handle the code. In that case a
          // default implementation, if one was set, runs locally instead and the reply is not
          // read.
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().registerCallback(callback, mode);
            return;
          }
          // Rethrows an exception the service reported in the reply; returns normally after
          // writeNoException on the other side.
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      @Override public void unregisterCallback(com.prirobex.android.wootchecker.IWootServiceCallback callback) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeStrongBinder((((callback!=null))?(callback.asBinder()):(null)));
          boolean _status = mRemote.transact(Stub.TRANSACTION_unregisterCallback, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().unregisterCallback(callback);
            return;
          }
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      /**
       * Calls without arguments send only the interface token.
       */
      @Override public void checkNow() throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          boolean _status = mRemote.transact(Stub.TRANSACTION_checkNow, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().checkNow();
            return;
          }
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      @Override public void getLatest(int id) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          // The id is written as a single int, the only value the TRANSACTION_getLatest case
          // reads.
          _data.writeInt(id);
          boolean _status = mRemote.transact(Stub.TRANSACTION_getLatest, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().getLatest(id);
            return;
          }
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      @Override public void clearNotification() throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          boolean _status = mRemote.transact(Stub.TRANSACTION_clearNotification, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().clearNotification();
            return;
          }
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      /**
       * Shared fallback for every Proxy, set at most once through setDefaultImpl.
       */
      public static com.prirobex.android.wootchecker.IWootService sDefaultImpl;
    }
    /**
     * Codes run consecutively from FIRST_CALL_TRANSACTION in method order, and both Stub and Proxy
     * use these constants. A client and a service built with different numbering would call the
     * wrong method.
     */
    static final int TRANSACTION_registerCallback = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
    static final int TRANSACTION_unregisterCallback = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);
    static final int TRANSACTION_checkNow = (android.os.IBinder.FIRST_CALL_TRANSACTION + 2);
    static final int TRANSACTION_getLatest = (android.os.IBinder.FIRST_CALL_TRANSACTION + 3);
    static final int TRANSACTION_clearNotification = (android.os.IBinder.FIRST_CALL_TRANSACTION + 4);
    /**
     * A second call when a default is already set throws IllegalStateException. Null is ignored
     * and returns false, leaving the slot empty so a later call can still fill it.
     */
    public static boolean setDefaultImpl(com.prirobex.android.wootchecker.IWootService impl) {
      if (Stub.Proxy.sDefaultImpl != null) {
        throw new IllegalStateException("setDefaultImpl() called twice");
      }
      if (impl != null) {
        Stub.Proxy.sDefaultImpl = impl;
        return true;
      }
      return false;
    }
    public static com.prirobex.android.wootchecker.IWootService getDefaultImpl() {
      return Stub.Proxy.sDefaultImpl;
    }
  }
  public void registerCallback(com.prirobex.android.wootchecker.IWootServiceCallback callback, int mode) throws android.os.RemoteException;
  public void unregisterCallback(com.prirobex.android.wootchecker.IWootServiceCallback callback) throws android.os.RemoteException;
  public void checkNow() throws android.os.RemoteException;
  public void getLatest(int id) throws android.os.RemoteException;
  public void clearNotification() throws android.os.RemoteException;
  /**
   * No-op implementation of every method, fit for use as the setDefaultImpl fallback.
   */
  class Default implements com.prirobex.android.wootchecker.IWootService
  {
    @Override public void registerCallback(com.prirobex.android.wootchecker.IWootServiceCallback callback, int mode) throws android.os.RemoteException
    {
    }
    @Override public void unregisterCallback(com.prirobex.android.wootchecker.IWootServiceCallback callback) throws android.os.RemoteException
    {
    }
    @Override public void checkNow() throws android.os.RemoteException
    {
    }
    @Override public void getLatest(int id) throws android.os.RemoteException
    {
    }
    @Override public void clearNotification() throws android.os.RemoteException
    {
    }
    /**
     * Default has no binder, so asBinder returns null.
     */
    @Override
    public android.os.IBinder asBinder() {
      return null;
    }
  }
}

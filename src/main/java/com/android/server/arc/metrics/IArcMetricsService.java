/*
 * Defines a Binder interface with a single call, reportApkCacheHit, along with the Stub and Proxy
 * classes that carry that call between processes. A caller turns an IBinder into the interface
 * with asInterface. If the object lives in the same process, it is returned directly; otherwise
 * the binder is wrapped in a Proxy. The Proxy writes the interface token and the flag into a
 * Parcel and sends them with transact. If the transaction is not handled and a default
 * implementation has been set, the call goes to that implementation instead.
 */
package com.android.server.arc.metrics;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The interface that apps use to talk to ARC performance metric reporting service.
 *
 * @hide
 */
public interface IArcMetricsService extends android.os.IInterface {
  /** Local-side IPC implementation stub class. */
  public abstract static class Stub extends android.os.Binder implements IArcMetricsService {
    /**
     * Serves as the key for queryLocalInterface and as the token written at the head of every
     * request.
     */
    private static final String DESCRIPTOR = "com.android.server.arc.metrics.IArcMetricsService";

    /**
     * Transaction code the proxy sends, so the receiving side must switch on the same value.
     */
    static final int TRANSACTION_reportApkCacheHit = android.os.IBinder.FIRST_CALL_TRANSACTION + 20;

    /** Construct the stub and attach it to the interface. */
    public Stub() {
      this.attachInterface(this, DESCRIPTOR);
    }

    /**
     * Cast an IBinder object into an com.android.server.arc.metrics.IArcMetricsService interface,
     * generating a proxy if needed.
     */
    public static IArcMetricsService asInterface(android.os.IBinder obj) {
      if ((obj == null)) {
        return null;
      }
      // A non-null result means the binder is local, so calls are made directly without parceling.
      android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
      if (((iin != null) && (iin instanceof IArcMetricsService))) {
        return ((IArcMetricsService) iin);
      }
      return new Proxy(obj);
    }

    @Override
    public android.os.IBinder asBinder() {
      return this;
    }

    @Override
    public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags)
        throws android.os.RemoteException {
      switch (code) {
        case INTERFACE_TRANSACTION:
          {
            reply.writeString(DESCRIPTOR);
            return true;
          }
        case TRANSACTION_reportApkCacheHit:
          {
            data.enforceInterface(DESCRIPTOR);
            boolean _arg0;
            _arg0 = (0 != data.readInt());
            this.reportApkCacheHit(_arg0);
            reply.writeNoException();
            return true;
          }
        default:
          {
            return super.onTransact(code, data, reply, flags);
          }
      }
    }

    public static boolean setDefaultImpl(IArcMetricsService impl) {
      if (Stub.Proxy.sDefaultImpl == null && impl != null) {
        Stub.Proxy.sDefaultImpl = impl;
        return true;
      }
      return false;
    }

    public static IArcMetricsService getDefaultImpl() {
      return Proxy.sDefaultImpl;
    }

    /** Proxy helper class. */
    private static class Proxy implements IArcMetricsService {
      private android.os.IBinder mRemote;

      Proxy(android.os.IBinder remote) {
        mRemote = remote;
      }

      @Override
      public android.os.IBinder asBinder() {
        return mRemote;
      }

      /** Report the result for hitting APK cache or not. */
      @Override
      public void reportApkCacheHit(boolean hitAll) throws android.os.RemoteException {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          // The boolean travels as an int, 1 for true and 0 for false, so the reader must decode
          // it the same way.
          _data.writeInt(((hitAll) ? (1) : (0)));
          boolean _status =
              mRemote.transact(Stub.TRANSACTION_reportApkCacheHit, _data, _reply, 0);
          if (!_status && getDefaultImpl() != null) {
            getDefaultImpl().reportApkCacheHit(hitAll);
            return;
          }
          // Rethrows any exception that the remote side wrote into the reply.
          _reply.readException();
        } finally {
          // Both parcels are returned to the pool even when transact or readException throws.
          _reply.recycle();
          _data.recycle();
        }
      }

      public static IArcMetricsService sDefaultImpl;
    }
  }

  /** Report the result for hitting APK cache or not. */
  public void reportApkCacheHit(boolean hitAll) throws android.os.RemoteException;
}

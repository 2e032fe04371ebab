/*
 * Checks the three routes a call on the metrics interface can take. A same-process caller gets the
 * service object itself. A caller holding a binder with no local interface gets a proxy whose
 * calls are marshalled into transactions. A call the remote side reports as unhandled goes to the
 * registered default implementation. Each test reads the reports recorded by the service to see
 * which object the call reached.
 */
package com.android.server.arc.metrics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Binder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The Binder interface's two halves and its default implementation. */
@RunWith(RobolectricTestRunner.class)
public class IArcMetricsServiceTest {
  /** A binder in another process: no local interface, and it handles what its target handles. */
  private static class RemoteBinder extends Binder {
    /**
     * Binder that receives every forwarded transaction; when null, every transaction is reported
     * as unhandled.
     */
    private final Binder mTarget;

    RemoteBinder(Binder target) {
      mTarget = target;
    }

    @Override
    public IInterface queryLocalInterface(String descriptor) {
      // Returning null stops Stub.asInterface from finding a local object, so it wraps this binder
      // in a proxy.
      return null;
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags)
        throws RemoteException {
      // With no target this returns false, and the proxy treats the call as unhandled; the
      // default-implementation test relies on that.
      return mTarget != null && mTarget.transact(code, data, reply, flags);
    }
  }

  @Test
  public void sameProcessCallerGetsTheServiceItself() {
    ArcMetricsService service = new ArcMetricsService();
    assertSame(service, IArcMetricsService.Stub.asInterface(service.asBinder()));
  }

  @Test
  public void proxyCallReachesTheStubWithItsFlag() throws RemoteException {
    ArcMetricsService service = new ArcMetricsService();
    IArcMetricsService proxy = IArcMetricsService.Stub.asInterface(new RemoteBinder(service));
    proxy.reportApkCacheHit(true);
    proxy.reportApkCacheHit(false);
    // Both flags arrive in call order, so the boolean survived marshalling through the Parcel in
    // each direction.
    assertEquals(List.of(true, false), service.getReports());
  }

  @Test
  public void unhandledCallGoesToTheDefaultImplementation() throws RemoteException {
    ArcMetricsService defaultImpl = new ArcMetricsService();
    assertTrue(IArcMetricsService.Stub.setDefaultImpl(defaultImpl));
    // RemoteBinder(null) handles nothing, so the proxy hands the call to the implementation
    // registered just above.
    IArcMetricsService.Stub.asInterface(new RemoteBinder(null)).reportApkCacheHit(true);
    assertEquals(List.of(true), defaultImpl.getReports());
  }
}

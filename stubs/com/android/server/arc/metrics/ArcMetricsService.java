/*
 * Stand-in for the system metrics service, which is not part of this project: it keeps each cache
 * hit (true) and miss (false) it is told, in order.
 */
package com.android.server.arc.metrics;

import java.util.ArrayList;
import java.util.List;

public class ArcMetricsService extends IArcMetricsService.Stub {
  private final List<Boolean> mReports = new ArrayList<>();

  @Override
  public void reportApkCacheHit(boolean hitAll) {
    mReports.add(hitAll);
  }

  public List<Boolean> getReports() {
    return mReports;
  }
}

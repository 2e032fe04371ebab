/*
 * Checks how EligibilityFetcher turns the policy app's answers into a cache priority. While
 * caching is enabled it uses the policy's number, or 200 for an installed package flagged as a
 * system app. When the policy app refuses the priority query, a force-installed package gets 200.
 * Everything else gets Integer.MIN_VALUE. Each test reconfigures PolicyProvider through
 * Robolectric before asking, and the fetcher is built from the application context for each test
 * instance.
 */
package org.chromium.arc.apkcacheprovider;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import com.google.android.apps.work.clouddpc.arc.PolicyProvider;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Eligibility and priority, from the policy app's answers and the system flag. */
@RunWith(RobolectricTestRunner.class)
public class EligibilityFetcherTest {
  private static final String PKG = "com.example.app";
  private static final String SYSTEM_APP = "com.example.system";

  private final Context mContext = RuntimeEnvironment.getApplication();
  private final EligibilityFetcher mFetcher = new EligibilityFetcher(mContext);

  private void setPolicy(boolean enabled, List<String> forceInstallApps,
      Map<String, Integer> priorities) {
    Robolectric.setupContentProvider(PolicyProvider.class, PolicyProvider.AUTHORITY)
        .setPolicy(enabled, forceInstallApps, priorities);
  }

  @Test
  public void priorityComesFromThePolicyWhileCachingIsEnabled() {
    setPolicy(true, List.of(), Map.of(PKG, 7));
    assertEquals(7, mFetcher.getCachePriority(PKG));
    // A package missing from the priority map gets Integer.MIN_VALUE rather than a default
    // priority.
    assertEquals(Integer.MIN_VALUE, mFetcher.getCachePriority("com.example.unlisted"));
    setPolicy(false, List.of(PKG), Map.of(PKG, 7));
    // With caching disabled, neither the priority map nor the force-install list gives PKG a
    // priority.
    assertEquals(Integer.MIN_VALUE, mFetcher.getCachePriority(PKG));
  }

  @Test
  public void preinstalledSystemAppsGet200() {
    PackageInfo info = new PackageInfo();
    info.packageName = SYSTEM_APP;
    info.applicationInfo = new ApplicationInfo();
    info.applicationInfo.packageName = SYSTEM_APP;
    info.applicationInfo.flags = ApplicationInfo.FLAG_SYSTEM;
    shadowOf(mContext.getPackageManager()).installPackage(info);
    setPolicy(true, List.of(), Map.of(SYSTEM_APP, 7));
    // The system flag gives 200 even though the policy lists 7 for this package; disabling caching
    // below still yields Integer.MIN_VALUE.
    assertEquals(200, mFetcher.getCachePriority(SYSTEM_APP));
    setPolicy(false, List.of(), Map.of());
    assertEquals(Integer.MIN_VALUE, mFetcher.getCachePriority(SYSTEM_APP));
  }

  @Test
  public void olderPolicyAppFallsBackToTheForceInstallList() {
    // Null priorities make PolicyProvider throw UnsupportedOperationException for cache_priority,
    // so the fetcher answers from the force-install list instead.
    setPolicy(true, List.of(PKG), null);
    assertEquals(200, mFetcher.getCachePriority(PKG));
    assertEquals(Integer.MIN_VALUE, mFetcher.getCachePriority("com.example.unlisted"));
  }

  @Test
  public void missingPolicyAppMeansNoCaching() {
    // No policy provider is registered in this test, so nothing answers the fetcher's queries.
    assertEquals(Integer.MIN_VALUE, mFetcher.getCachePriority(PKG));
  }
}

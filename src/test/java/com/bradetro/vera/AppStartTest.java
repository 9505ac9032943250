package com.bradetro.vera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.http.HttpResponseCache;
import android.os.Looper;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint;
import com.pelteno.insider.Insider;
import com.pelteno.insider.InsiderCallbackType;
import com.pelteno.insider.backend.InsiderBackendStandIn;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start, as Android runs it: Robolectric creates MainApplication from the manifest and
 * runs onCreate. The README's start command runs this test.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
  private static InsiderBackendStandIn backend;
  private static final CountDownLatch sessionStarted = new CountDownLatch(1);

  @BeforeClass
  public static void startBackend() throws Exception {
    backend = new InsiderBackendStandIn().start();
    System.setProperty("insider.baseUrl", backend.baseUrl());
    Insider.Instance.registerInsiderCallback((data, type) -> {
      if (type == InsiderCallbackType.SESSION_STARTED) sessionStarted.countDown();
    });
  }

  @AfterClass
  public static void stopBackend() {
    backend.stop();
  }

  @Test
  public void onCreateRunsEachStepAndTheHostHandsOutTheAppModules() throws Exception {
    MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();

    // Insider: the session start reached the backend and its answer started the session.
    for (int i = 0; i < 500 && sessionStarted.getCount() > 0; i++) {
      shadowOf(Looper.getMainLooper()).idle();
      sessionStarted.await(20, TimeUnit.MILLISECONDS);
    }
    assertEquals(0, sessionStarted.getCount());
    InsiderBackendStandIn.Request start = backend.requests().stream()
        .filter(request -> request.path.equals("/session/start")).findFirst().get();
    assertEquals("your-insider-partner-name", start.body.getString("partner_name"));
    // React Native, then the HTTP cache, the last step.
    assertTrue(DefaultNewArchitectureEntryPoint.getLoaded());
    assertNotNull(HttpResponseCache.getInstalled());

    ReactContextBaseJavaModule digital =
        (ReactContextBaseJavaModule) app.getReactHost().getNativeModule("RNPririmexDigital");
    assertEquals("RNPririmexDigital", digital.getName());
    assertEquals("com.bradetro.vera", digital.getConstants().get("packageName"));
    System.out.println("RNPririmexDigital constants: " + digital.getConstants());
    // The other modules of PackageList, by the names JS asks for.
    for (String name : new String[] {"SCDEngine", "NSShadeFinder", "NSSkinCare"}) {
      assertEquals(name, app.getReactHost().getNativeModule(name).getName());
    }
  }
}

package com.bradetro.perfectsdk.shadefinder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.bradetro.perfectsdk.PerfectSdkApp;
import com.bradetro.perfectsdk.R;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.uimanager.ThemedReactContext;

import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Each NSShadeFinder job as JS calls it: the module and the view manager come from the app's React
 * host (PackageList), the view from createViewInstance, the SDK's licence from its server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class NSShadeFinderTest {
  private PerfectSdkApp app;
  private NSShadeFinder module;
  private NSShadeFinderViewManager views;
  private ConstraintLayout view;

  @Before
  public void startApp() throws Exception {
    app = new PerfectSdkApp();
    module = (NSShadeFinder) app.host.getNativeModule("NSShadeFinder");
    views = (NSShadeFinderViewManager) app.host.getViewManager("NSShadeFinder");
    view = views.createViewInstance(new ThemedReactContext(app.js, app.activity));
  }

  @After
  public void stopApp() {
    app.stop();
  }

  /** The settings prop, as JS sets it; init's outcome comes back as the Initialized event. */
  private Map<String, Object> applySettings() throws InterruptedException {
    WritableNativeMap settings = new WritableNativeMap();
    settings.putString("countryCode", "us");
    WritableNativeMap props = new WritableNativeMap();
    props.putMap("settings", settings);
    views.updateProperties(view, props);
    app.await(() -> !app.events("ShadeFinder_Initialized").isEmpty());
    return app.events("ShadeFinder_Initialized").get(0);
  }

  @Test
  public void settingsInitializeTheSdkAndTheLicenceRefusalReachesJs() throws Exception {
    Map<String, Object> initialized = applySettings();

    assertEquals("Doesn't have a valid license.", initialized.get("message"));
    assertEquals("Doesn't have a valid license.", initialized.get("error"));
    assertTrue(app.licenseServer.requests().get(0).startsWith("/service/v2/license?"));
    // Once the init has failed, a second settings prop starts it again.
    applySettings();
    app.await(() -> app.events("ShadeFinder_Initialized").size() == 2);
    assertEquals(2, app.events("ShadeFinder_Initialized").size());
  }

  @Test
  public void startCameraNeedsThePermissionThenBindsTheCamera() throws Exception {
    assertEquals("CAMERA_PERMISSION_DENIED", app.call(module::startCamera).errorType());

    app.grantCamera();
    assertEquals(true, app.call(module::startCamera).value);
    assertEquals(1, app.events("ShadeFinder_CameraReady").size());
  }

  @Test
  public void captureFreezesTheFrameAndSendsItToJs() throws Exception {
    app.grantCamera();
    app.call(module::startCamera);

    PerfectSdkApp.Outcome captured = app.call(module::capture);

    assertNull(captured.error);
    assertFalse(((String) app.events("ShadeFinder_SetImage").get(0).get("img")).isEmpty());
    assertEquals(View.VISIBLE, view.findViewById(R.id.previewImage).getVisibility());
    assertEquals(View.GONE, view.findViewById(R.id.previewView).getVisibility());
  }

  @Test
  public void analyzeWithoutAnalysedFramesRejects() throws Exception {
    // The licence is refused, so no ShadeFinder is created and no frame is ever analysed.
    applySettings();
    app.grantCamera();
    app.call(module::startCamera);

    assertEquals("INVALID_REPORT_DATA_ERROR", app.call(module::analyze).errorType());
    assertTrue(app.events("ShadeFinder_CheckedResult").isEmpty());
  }

  @Test
  public void resetBringsTheLivePreviewBack() throws Exception {
    app.grantCamera();
    app.call(module::startCamera);
    app.call(module::capture);

    assertEquals(true, app.call(module::reset).value);
    assertEquals(View.GONE, view.findViewById(R.id.previewImage).getVisibility());
    assertEquals(View.VISIBLE, view.findViewById(R.id.previewView).getVisibility());
    assertEquals(2, app.events("ShadeFinder_CameraReady").size());
  }

  @Test
  public void closeUnbindsTheCamera() throws Exception {
    app.grantCamera();
    app.call(module::startCamera);

    PerfectSdkApp.Outcome closed = app.call(module::close);

    assertTrue(closed.settled);
    assertNull(closed.error);
    // Nothing is previewed any more, so there is no frame to capture.
    assertEquals("INVALID_PHOTO_DATA_ERROR", app.call(module::capture).errorType());
  }

  @Test
  public void syncProductInfoEndsInTheLicenceRefusal() throws Exception {
    // Before init there is no SkuHandler.
    assertThrows(NullPointerException.class, () -> module.syncProductInfo(new PerfectSdkApp.Outcome()));

    applySettings();
    PerfectSdkApp.Outcome synced = app.call(module::syncProductInfo);

    assertTrue(synced.error instanceof UnsupportedOperationException);
    assertEquals("Doesn't have a valid license.", synced.message);
  }

  @Test
  public void getProductInfoEndsInTheLicenceRefusal() throws Exception {
    applySettings();

    assertEquals("Doesn't have a valid license.", app.call(module::getProductInfo).message);
  }
}

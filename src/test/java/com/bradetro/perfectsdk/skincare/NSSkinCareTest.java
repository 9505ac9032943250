package com.bradetro.perfectsdk.skincare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.bradetro.perfectsdk.PerfectSdkApp;
import com.bradetro.perfectsdk.R;
import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.uimanager.ThemedReactContext;

import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Each NSSkinCare job as JS calls it: the module and the view manager come from the app's React
 * host (PackageList), the view from createViewInstance, the SDK's licence from its server stand-in.
 * The licence is refused, so no SkinCare is ever created.
 */
@RunWith(RobolectricTestRunner.class)
public class NSSkinCareTest {
  private PerfectSdkApp app;
  private NSSkinCare module;
  private NSSkinCareViewManager views;
  private ConstraintLayout view;

  @Before
  public void startApp() throws Exception {
    app = new PerfectSdkApp();
    module = (NSSkinCare) app.host.getNativeModule("NSSkinCare");
    views = (NSSkinCareViewManager) app.host.getViewManager("NSSkinCare");
    view = views.createViewInstance(new ThemedReactContext(app.js, app.activity));
  }

  @After
  public void stopApp() {
    app.stop();
  }

  private Map<String, Object> applySettings() throws InterruptedException {
    WritableNativeMap props = new WritableNativeMap();
    props.putMap("settings", new WritableNativeMap());
    views.updateProperties(view, props);
    app.await(() -> !app.events("SkinCare_Initialized").isEmpty());
    return app.events("SkinCare_Initialized").get(0);
  }

  private void startCamera() throws InterruptedException {
    app.grantCamera();
    app.call(module::startCamera);
  }

  @Test
  public void settingsInitializeTheSdkAndTheLicenceRefusalReachesJs() throws Exception {
    Map<String, Object> initialized = applySettings();

    assertEquals("Doesn't have a valid license.", initialized.get("error"));
    assertEquals("Perfect SDK failed to synchronize products it should recommend", initialized.get("message"));
    assertEquals(1, app.licenseServer.requests().size());
    assertTrue((String) initialized.get("stack"), ((String) initialized.get("stack")).matches("(?s)\\[.+:\\d+\\).*\\]"));
  }

  @Test
  public void startCameraNeedsThePermissionThenBindsTheCamera() throws Exception {
    assertEquals("CAMERA_PERMISSION_DENIED", app.call(module::startCamera).errorType());

    app.grantCamera();
    assertEquals(true, app.call(module::startCamera).value);
    assertEquals(1, app.events("SkinCare_CameraReady").size());
  }

  @Test
  public void captureWithoutASkinCareRejects() throws Exception {
    assertEquals("INVALID_PHOTO_DATA_ERROR", app.call(module::capture).errorType());

    applySettings();
    startCamera();
    PerfectSdkApp.Outcome captured = app.call(module::capture);

    assertTrue(captured.error instanceof IllegalStateException);
    assertEquals(View.VISIBLE, view.findViewById(R.id.previewView).getVisibility());
    assertTrue(app.events("SkinCare_SetImage").isEmpty());
  }

  @Test
  public void analyzeWithoutASkinCareThrows() throws Exception {
    applySettings();

    assertThrows(NullPointerException.class, () -> module.analyze(new PerfectSdkApp.Outcome()));
  }

  @Test
  public void showAnalysisWithoutASkinCareThrows() throws Exception {
    applySettings();
    WritableNativeArray features = new WritableNativeArray();
    features.pushString("wrinkle");

    assertThrows(NullPointerException.class, () -> module.showAnalysis(features));
  }

  @Test
  public void resetBringsTheLivePreviewBack() throws Exception {
    startCamera();

    assertEquals(true, app.call(module::reset).value);
    assertEquals(View.VISIBLE, view.findViewById(R.id.previewView).getVisibility());
    assertEquals(2, app.events("SkinCare_CameraReady").size());
  }

  @Test
  public void closeUnbindsTheCamera() throws Exception {
    startCamera();

    PerfectSdkApp.Outcome closed = app.call(module::close);

    assertTrue(closed.settled);
    assertEquals("INVALID_PHOTO_DATA_ERROR", app.call(module::capture).errorType());
  }
}

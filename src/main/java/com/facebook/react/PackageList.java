package com.facebook.react;

import com.bradetro.perfectsdk.PerfectSdkPackage;
import com.pririmex.reactdigital.RNPririmexDigitalPackage;
import com.telnonex.react.SCDEngineReactPackage;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The app's React Native packages, as React Native's build lists them for the app.
 */
public class PackageList {
  public PackageList(ReactNativeHost reactNativeHost) {
  }

  public ArrayList<ReactPackage> getPackages() {
    return new ArrayList<>(Arrays.<ReactPackage>asList(
      new RNPririmexDigitalPackage(),
      new SCDEngineReactPackage(),
      new PerfectSdkPackage()
    ));
  }
}

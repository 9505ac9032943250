/* Stand-in for Branch's React Native module (the attribution service): see README. */
package io.branch.rnbranch;

import android.content.Context;
import android.util.Log;

public class RNBranchModule {
  private static boolean logging;
  private static RNBranchModule instance;
  private final Context context;

  private RNBranchModule(Context context) {
    this.context = context;
  }

  public static void enableLogging() {
    logging = true;
  }

  /** The one Branch instance of the app, created on first use. */
  public static synchronized RNBranchModule getAutoInstance(Context context) {
    if (instance == null) {
      instance = new RNBranchModule(context.getApplicationContext());
      if (logging) Log.d("BranchSDK", "Branch instance created for " + context.getPackageName());
    }
    return instance;
  }
}

package com.bradetro.perfectsdk.util;

/**
 * An error of the type, as a promise rejects with it; its message starts with the type's name.
 */
public class PerfectSDKError extends Exception {
  private PerfectSDKError(RenviVelErrorType type) {
    super(type.name() + ": " + type.message);
  }

  public static PerfectSDKError builder(RenviVelErrorType type) {
    return new PerfectSDKError(type);
  }
}

package com.bradetro.perfectsdk.util;

/**
 * The errors the shade finder and skin care views report to JavaScript.
 */
public enum RenviVelErrorType {
  CAMERA_PERMISSION_DENIED("Camera permission is not granted"),
  INVALID_PHOTO_DATA_ERROR("No photo could be taken from the camera preview"),
  INVALID_REPORT_DATA_ERROR("No analysis data yet: the camera has not sent a checked frame");

  final String message;

  RenviVelErrorType(String message) {
    this.message = message;
  }
}

/* Stand-in for the shade finder / skin care native engine (jniproxy): plain Java that lets the code run; see README. */
package com.renvivel.perfectlib.jniproxy.headPose;

public class FacePredictResult {
    public final HeadPose headPose = new HeadPose();

    public static class HeadPose {
        public float yaw;
    }
}

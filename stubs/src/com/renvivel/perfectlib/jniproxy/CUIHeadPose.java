/* Stand-in for the shade finder / skin care native engine (jniproxy): plain Java that lets the code run; see README. */
package com.renvivel.perfectlib.jniproxy;

import com.renvivel.perfectlib.jniproxy.headPose.FacePredictResult;

import java.nio.ByteBuffer;
import java.util.List;

/**
 * The head pose engine; without one it predicts nothing and leaves the result as it is.
 */
public class CUIHeadPose {
    public CUIHeadPose(String libraryPath, String modelFolder) {
    }

    public void predictImage(ByteBuffer rgba, int width, int height, List<float[]> featurePoints, boolean[] facePass, FacePredictResult result) {
    }
}

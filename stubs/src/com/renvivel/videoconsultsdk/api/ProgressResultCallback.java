/* Stand-in for the video consultation SDK's API (com.renvivel.videoconsultsdk), not served on Maven Central; see README. */
package com.renvivel.videoconsultsdk.api;

/**
 * The result of a video call task, with its progress.
 */
public interface ProgressResultCallback<T, E> {
    void complete(T data);

    void progress(double progress, T data);

    void error(E error);
}

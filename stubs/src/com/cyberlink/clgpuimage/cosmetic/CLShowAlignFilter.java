/* Stand-in for the GPU image library's face alignment filter (the native engine); see README. */
package com.cyberlink.clgpuimage.cosmetic;

/**
 * Holds only the data a face alignment result carries.
 */
public final class CLShowAlignFilter {
    private CLShowAlignFilter() {
    }

    public static final class ShowAlignData {
        public boolean m_is_data_valid;
        public int rotation;

        public void Copy(ShowAlignData other) {
            m_is_data_valid = other.m_is_data_valid;
            rotation = other.rotation;
        }
    }
}

package com.splunk.android.instrumentation.recording.wireframe.util

@JvmInline
public value class Version(public val value: Int) : Comparable<Version> {
    /**
     * Ordering uses major, then minor, not the raw signed value. Example: Version(2, 5) packs to
     * 0x20000005.
     */
    override fun compareTo(other: Version): Int = compareValuesBy(this, other, { it.major }, { it.minor })

    public val major: Int
        get() = value ushr 28

    public val minor: Int
        get() = value and 0x0FFFFFFF

    // Major is packed into the top 4 bits, minor into the lower 28 bits.
    public constructor(major: Int, minor: Int) : this(major shl 28 or (minor and 0x0FFFFFFF))


    override fun toString(): String {
        return "$major.$minor"
    }
}

/*
 * Parcelable record of a class name, its ancestor names and an internal flag. writeToParcel and
 * ParcelCreator.createFromParcel must agree on field order, and CREATOR exposes the creator to
 * Android.
 */
package com.splunk.android.instrumentation.recording.wireframe.model

import android.os.Parcel
import android.os.Parcelable

public data class ClassDefinition(
    val className: String,
    val ancestors: List<String>,
    val isInternal: Boolean
) : Parcelable {
    override fun describeContents(): Int = 0

    class ParcelCreator : Parcelable.Creator<ClassDefinition> {
        /**
         * Reads fields in the order they were written. A null string or list read throws, and any
         * nonzero int means internal.
         */
        override fun createFromParcel(parcel: Parcel): ClassDefinition {
            return ClassDefinition(
                className = parcel.readString()!!,
                ancestors = parcel.createStringArrayList()!!,
                isInternal = parcel.readInt() != 0
            )
        }

        override fun newArray(size: Int): Array<ClassDefinition?> {
            return arrayOfNulls(size)
        }
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(className)
        parcel.writeStringList(ancestors)
        parcel.writeInt(if (isInternal) 1 else 0)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<ClassDefinition> = ParcelCreator()
    }
}

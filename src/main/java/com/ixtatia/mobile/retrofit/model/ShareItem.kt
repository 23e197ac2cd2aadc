/*
 * Carries a share message body and its URL, and flattens both to a Parcel as two strings so the
 * object can pass between Android components.
 */
package com.ixtatia.mobile.retrofit.model

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

/**
 * Represents the share items that will be displayed to the users.
 */
data class ShareItem(
    @SerializedName("body") val body: String,
    @SerializedName("url") val url: String
): Parcelable {

    /**
     * Reads the strings in the order writeToParcel writes them, body then url; a null string
     * throws here.
     */
    constructor(source: Parcel) : this(
        source.readString()!!,
        source.readString()!!
    )

    override fun describeContents() = 0

    /**
     * The write order must match the Parcel constructor's read order.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeString(body)
        writeString(url)
    }

    companion object {
        /**
         * Android looks up CREATOR as a static field, which JvmField provides.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<ShareItem> = object : Parcelable.Creator<ShareItem> {
            override fun createFromParcel(source: Parcel): ShareItem = ShareItem(source)
            override fun newArray(size: Int): Array<ShareItem?> = arrayOfNulls(size)
        }
    }
}

/*
 * Carries a required type string plus optional mac and name strings as a Parcelable, so the three
 * values can pass through an Android Parcel between components.
 */
package bt.com.ssp_ble

import android.os.Parcel
import android.os.Parcelable

data class NfcPojo(
    val type: String,
    val mac: String? = null,
    val name: String?
) : Parcelable {
    /**
     * Reads the fields in exactly the order writeToParcel writes them; a null first string makes
     * the !! throw NullPointerException.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString()!!,
        parcel.readString(),
        parcel.readString()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(type)
        parcel.writeString(mac)
        parcel.writeString(name)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<NfcPojo> {
        override fun createFromParcel(parcel: Parcel): NfcPojo {
            return NfcPojo(parcel)
        }

        override fun newArray(size: Int): Array<NfcPojo?> {
            return arrayOfNulls(size)
        }
    }
}

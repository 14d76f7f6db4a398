/*
 * Holds a start date and a stop date as a Parcelable value, with no check on their order.
 */
package it.quanolio.emplateshop.data.local.campaign

import android.annotation.SuppressLint
import android.os.Parcelable

import kotlinx.android.parcel.Parcelize

import java.util.Date

@SuppressLint("ParcelCreator")
@Parcelize
data class Period(
        val startDate: Date,
        val stopDate: Date
) : Parcelable

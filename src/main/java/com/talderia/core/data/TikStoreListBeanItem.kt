/*
 * A Parcelable with no properties; @Parcelize generates its parcel code.
 */
package com.talderia.core.data

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
class TikStoreListBeanItem : Parcelable

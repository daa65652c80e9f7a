/*
 * Defines the selectable server environments and keeps them in a shared static list. Each
 * environment bundles API, socket, H5, image and share addresses plus a bucket name. The
 * companion's init fills that list through loadConfigurations, which can be called again to
 * rebuild it in place from the cached manual setting. Lookups go by list position or by id.
 * Entries are Parcelable, so a chosen one can travel in a Parcel, with field order fixed by
 * writeToParcel and createFromParcel.
 */
package com.talderia.core.utils

import android.os.Parcel
import android.os.Parcelable
import android.text.TextUtils

import com.peltafen.common.GlobalApplication
import com.peltafen.utils.utils.SpUtils
import com.talderia.core.MpsUrlConstants
import com.talderia.core.constants.Constants

import org.json.JSONException
import org.json.JSONObject

class Configuration(
    var id: Int,
    var name: String,
    var serverHostUrl: String, 
    var serverSocket: String, 
    var serverResourceUrlH5: String,
    var severH5Special:String,
    var serverResourceUrlImg: String,
    var bucketName: String,
    var simpleH5Share:String
) : Parcelable {
    /**
     * No entry built below uses id -1; for such an object the host address is shown instead of the
     * name.
     */
    override fun toString(): String {
        if (id == -1) {
            return serverHostUrl
        }
        return name
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Fields are written in constructor order, and createFromParcel must read them back in exactly
     * this order. A changed order would silently swap string fields.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(id)
        parcel.writeString(name)
        parcel.writeString(serverHostUrl)
        parcel.writeString(serverSocket)
        parcel.writeString(serverResourceUrlH5)
        parcel.writeString(severH5Special)
        parcel.writeString(serverResourceUrlImg)
        parcel.writeString(bucketName)
        parcel.writeString(simpleH5Share)
    }

    companion object {
        /**
         * Lookups below use !! on this list, and the init block fills it when the companion is
         * first used.
         */
        var mConfigurations: ArrayList<Configuration>? = null

        @JvmField
        val CREATOR: Parcelable.Creator<Configuration> = object : Parcelable.Creator<Configuration> {
            // Each readString is forced non-null, so reading a parcel that holds a null string in
            // any of these positions throws here.
            override fun createFromParcel(parcel: Parcel): Configuration {
                return Configuration(
                    parcel.readInt(),
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readString()!!
                )
            }

            override fun newArray(i: Int): Array<Configuration?> {
                return arrayOfNulls(i)
            }
        }

        init {
            loadConfigurations()
        }

        fun loadConfigurations() {
            if (mConfigurations == null) {
                mConfigurations = ArrayList()
            } else {
                // Clearing instead of replacing keeps the same list object, so anyone holding a
                // reference sees the rebuilt entries.
                mConfigurations!!.clear()
            }
            // This local shadows the companion property but points to the same list.
            val mConfigurations = mConfigurations!!
            mConfigurations.add(Configuration(0, "默认环境", 
                "https://pre-api.billing.example",
                "wss://pre-socket.billing.example",
                "https://pre-h5-app.billing.example",
                "https://pre-h5-share.billing.example",
                "https://res-on.images.example/",
                "panshi-on",
                "http://pre-neobill.billing.example/"))

            // 手动配置：优先使用本地缓存的地址，否则使用当前默认地址
            val mSelectHost = SpUtils.getCacheString(GlobalApplication.getContext(),"sp_key_select_host")
            // The id 1 entry comes from the JSON cached under sp_key_select_host when that is
            // non-empty, otherwise from the MpsUrlConstants values.
            if (!TextUtils.isEmpty(mSelectHost)){
                try {
                    val optString = JSONObject(mSelectHost)
                    val serverHostUrl = optString.optString("serverHostUrl")
                    val serverSocket = optString.optString("serverSocket")
                    val serverResourceUrlH5 = optString.optString("serverResourceUrlH5")
                    // The key is read as serverH5Special although the parameter is named
                    // severH5Special. optString returns an empty string for any missing key.
                    val severH5Special = optString.optString("serverH5Special")
                    val serverResourceUrlImg = optString.optString("serverResourceUrlImg")
                    // The bucket name is never taken from the cache; it always comes from
                    // Constants.bucketName.
                    val bucketName = Constants.bucketName
                    val simpleH5Share:String = optString.optString("simpleH5Share")
                    mConfigurations.add(Configuration(1, "手动配置", serverHostUrl, serverSocket, serverResourceUrlH5,severH5Special, serverResourceUrlImg, bucketName,simpleH5Share))

                } catch (e: JSONException) {
                    // If the cached JSON fails to parse, no id 1 entry is added and the list ends
                    // with five entries. From then on, positions no longer match ids: position 1
                    // holds id 2.
                    e.printStackTrace()
                }
                
            }else{
                val serverHostUrl = MpsUrlConstants.domain
                val serverSocket = MpsUrlConstants.API_SERVER_SOCKET
                val serverResourceUrlH5 = MpsUrlConstants.API_SERVER_URL_H5
                val severH5Special = MpsUrlConstants.API_SERVER_URL_H5_SPECIAL
                val serverResourceUrlImg = MpsUrlConstants.imgDomain
                val bucketName = Constants.bucketName
                val simpleH5Share:String = MpsUrlConstants.API_SIMPLE_URL_H5_SHARE
                mConfigurations.add(Configuration(1, "手动配置", serverHostUrl, serverSocket, serverResourceUrlH5,severH5Special, serverResourceUrlImg, bucketName,simpleH5Share))
            }
            
            // Entries 2 to 5 are fixed. When the id 1 entry is present, position and id coincide
            // for every entry.
            mConfigurations.add(Configuration(2, "测试环境", 
                "http://192.168.4.172",
                "ws://192.168.4.172:9231",
                "http://192.168.4.172",
                "http://192.168.4.173",
                "https://res-test.images.example/",
                "panshi-ceshi",
                "http://192.168.4.172/mpm-neobill-h5/"))
            mConfigurations.add(Configuration(3, "开发环境", 
                "http://192.168.4.164",
                "ws://192.168.4.165:9231",
                "http://192.168.4.20/mpm-neobill-h5/",
                "https://dev-h5-share.billing.example",
                "https://res-test.images.example/",
                "panshi-ceshi",
                ""))
            mConfigurations.add(Configuration(4, "预发布环境",
                "https://pre-api.billing.example",
                "wss://pre-socket.billing.example",
                "https://pre-h5-app.billing.example",
                "https://pre-h5-share.billing.example",
                "https://res-on.images.example/",
                "panshi-on",
                "http://pre-neobill.billing.example/"))
            mConfigurations.add(Configuration(5, "线上环境", 
                "https://api.billing.example",
                "wss://socket.billing.example",
                "https://h5-app.billing.example",
                "https://h5-share.billing.example",
                "https://res-on.images.example/",
                "panshi-on",
                "https://neobill.billing.example/"))
        }

        /**
         * Names come out in list order, so an index chosen from this array maps back through
         * getConfigurationByIndex.
         */
        fun getServerNames(): Array<String?> {
            val names =
                arrayOfNulls<String>(mConfigurations!!.size)
            run {
                var i = 0
                val size = mConfigurations!!.size
                while (i < size) {
                    names[i] =
                        mConfigurations!![i].name
                    i++
                }
            }
            return names
        }

        /**
         * A linear scan returns the first entry with a matching id, or null when none matches.
         */
        fun getConfigurationById(id: Int): Configuration? {
            for (configuration in mConfigurations!!) {
                if (configuration.id == id) {
                    return configuration
                }
            }
            return null
        }

        /**
         * The position is a list index, not an id, and a position outside the list throws
         * IndexOutOfBoundsException.
         */
        fun getConfigurationByIndex(position: Int): Configuration {
            return mConfigurations!![position]
        }
    }
}

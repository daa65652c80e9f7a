package com.talderia.core.utils

class AddStingUtils {

    /**
     * Joins with a comma and adds no separator when either side is empty; "a" and "b" give "a,b",
     * "a" and null give "a".
     */
    fun addSting(str: String, addStr: String?): String {
        if (addStr.isNullOrEmpty()) return str
        if (str.isEmpty()) return addStr
        return "$str,$addStr"
    }

    fun addStingS(str: String, addStr: String?): String {
        if (addStr.isNullOrEmpty()) return str
        if (str.isEmpty()) return addStr
        return "$str、$addStr"
    }

    /**
     * Skips null and empty entries; ("a", null, "b") gives "a、b".
     */
    fun addStingNew(vararg strs: String?): String {
        var data = ""
        if (strs.isEmpty()) return data
        for (str1 in strs) {
            if (!str1.isNullOrEmpty()) {
                data = if (data.isEmpty()) {
                    str1
                } else {
                    "$data、$str1"
                }
            }
        }
        return data
    }

    fun addStingLists(list: List<String?>?): String {
        var data = ""
        if (list.isNullOrEmpty()) return data
        for (data1 in list) {
            data = if (data.isEmpty()) {
                if (data1 == null) continue
                data1
            } else {
                "$data,$data1"
            }
        }
        return data
    }
}

package com.peltafen.common.base.quickclick

/** One visit of a screen in the user operation log (stored as JSON under "operationList"). */
data class OperationBean(
    var activityName: String = "",
    var timeStart: String = "",
    var timeEnd: String = "",
    var operationList: MutableList<String> = mutableListOf()
)

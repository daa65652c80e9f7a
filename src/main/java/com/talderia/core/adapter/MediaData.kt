/*
 * Holds one picture or video entry: its path, whether that path is local, an optional id and, for
 * videos, an optional thumbnail path.
 */
package com.talderia.core.adapter

class MediaData{
    var id:String?=null
    var isVideo = false
    var isLocalPath = false
    var path: String = ""
    var videoThumbPath: String? = null

    constructor(id:String?=null, isVideo:Boolean, isLocalPath:Boolean, path:String, videoThumbPath:String?=null){
        this.id = id
        this.isVideo = isVideo
        this.isLocalPath = isLocalPath
        this.path = path
        this.videoThumbPath = videoThumbPath
    }
}

/*
 * Holds one picture for a resource post: its kind, the path it gets after upload, and the local
 * image Uri it came from.
 */
package com.evberix.liangdawang.dto.resources;

import android.net.Uri;

import com.evberix.liangdawang.dto.BaseDto;

/**
 * 发布资源：图片
 */
public class PicDto extends BaseDto {

    //[1]类型(Consts.LIST_ITEM_PIC_TYPE_*)	type
    //[2]上传后的路径							path
    //[3]本地图片								uri

    private int type;
    private String path;
    /**
     * Excluded from serialization, so a deserialized copy keeps type and path but has a null uri.
     */
    private transient Uri uri;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public Uri getUri() {
        return uri;
    }

    public void setUri(Uri uri) {
        this.uri = uri;
    }
}

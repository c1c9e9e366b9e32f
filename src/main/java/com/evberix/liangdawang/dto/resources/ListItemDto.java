/*
 * Describes one row of the resource publishing form: its id, label, shown text, submitted value,
 * depth and row type, plus an optional address of the service that supplies its choices.
 */
package com.evberix.liangdawang.dto.resources;

import com.evberix.liangdawang.dto.BaseDto;

/**
 * 发布资源：表单行
 */
public class ListItemDto extends BaseDto {

    //[1]行id			id
    //[2]显示文字		text
    //[3]提交值			value
    //[4]标题			label
    //[5]行类型			type (Consts.LIST_ITEM_TYPE_*)
    //[6]选择数据服务	url

    private int id;
    private String text;
    private String value;
    private String label;
    private int level;
    private int type;
    private String url;

    public ListItemDto(int id, String text, String value, String label, int level, int type) {
        // The short form passes a null url, for rows that have no choice service.
        this(id, text, value, label, level, type, null);
    }

    public ListItemDto(int id, String text, String value, String label, int level, int type, String url) {
        // id, level, type and url are fixed here; only text, value and label have setters, so a
        // row's kind cannot change once it is built.
        this.id = id;
        this.text = text;
        this.value = value;
        this.label = label;
        this.level = level;
        this.type = type;
        this.url = url;
    }

    public int getId() {
        return id;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public int getType() {
        return type;
    }

    public String getUrl() {
        return url;
    }
}

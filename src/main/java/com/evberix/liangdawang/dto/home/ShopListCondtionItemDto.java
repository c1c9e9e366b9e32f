/*
 * Holds one filter option for the shop list: the query parameter it fills, the tree node id it
 * came from, the label shown, the value sent in the query, and whether it is selected. Every field
 * starts at its Java default until a setter fills it.
 */
package com.evberix.liangdawang.dto.home;

import com.evberix.liangdawang.dto.BaseDto;

/**
 * 商城：筛选条件项
 */
public class ShopListCondtionItemDto extends BaseDto {

    //[1]查询参数名		key
    //[2]树节点id		id
    //[3]显示文字		text
    //[4]查询值			value
    //[5]是否选中		chekced

    private String key;
    private int id;
    private String text;
    private String value;
    private boolean chekced;

    public void setKey(String key) {
        this.key = key;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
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

    public boolean isChekced() {
        return chekced;
    }

    public void setChekced(boolean chekced) {
        this.chekced = chekced;
    }
}

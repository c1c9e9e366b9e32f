/*
 * Holds one node of a selectable tree: display text, submitted value, depth, parent link, and
 * flags for whether the row can be clicked, is checked, is hidden, is expanded, or accepts free
 * text input. The numeric id, level and pid have no setters, so a node's place in the tree is
 * fixed once it is built. Only the text, value and flags can change afterwards.
 */
package com.evberix.liangdawang.dto.common;

import com.evberix.liangdawang.dto.BaseDto;

/**
 * 树形选择：节点
 */
public class TreeItemDto extends BaseDto {

    /**
     * Numeric node id; it has no setter, so it stays fixed after construction.
     */
    private int id;
    private String itemId;
    private String itemText;
    private String itemValue;
    private int level;
    /**
     * Id of the parent node; 0 marks a root.
     */
    private int pid;
    private boolean clickable;
    private boolean checked;
    private boolean hidden;
    private boolean expended;
    private boolean inputOther;

    /**
     * Leaves id, level and pid at 0, so a node built this way counts as a root and is not hidden.
     */
    public TreeItemDto() {
    }

    /**
     * Rows under a parent (pid not 0) start hidden until the parent is expanded.
     */
    public TreeItemDto(int id, String itemId, String itemText, String itemValue, int level, int pid, boolean clickable) {
        this.id = id;
        this.itemId = itemId;
        this.itemText = itemText;
        this.itemValue = itemValue;
        this.level = level;
        this.pid = pid;
        this.clickable = clickable;
        // Only hidden is derived from the arguments; checked, expended and inputOther keep Java's
        // false default. For example, pid 3 gives hidden true, and pid 0 gives hidden false.
        this.hidden = pid != 0;
    }

    public int getId() {
        return id;
    }

    public String getItemId() {
        return itemId;
    }

    public void setItemId(String itemId) {
        this.itemId = itemId;
    }

    public String getItemText() {
        return itemText;
    }

    public void setItemText(String itemText) {
        this.itemText = itemText;
    }

    public String getItemValue() {
        return itemValue;
    }

    public void setItemValue(String itemValue) {
        this.itemValue = itemValue;
    }

    public int getLevel() {
        return level;
    }

    public int getPid() {
        return pid;
    }

    public boolean isClickable() {
        return clickable;
    }

    public void setClickable(boolean clickable) {
        this.clickable = clickable;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public boolean isHidden() {
        return hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public boolean isExpended() {
        return expended;
    }

    public void setExpended(boolean expended) {
        this.expended = expended;
    }

    public boolean isInputOther() {
        return inputOther;
    }

    public void setInputOther(boolean inputOther) {
        this.inputOther = inputOther;
    }
}

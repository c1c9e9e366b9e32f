/*
 * Shared codes and keys: row types for the resource form adapter, picture item types for the
 * picture grid, and Intent extra names that ResourcesListItemAdapter.update reads.
 */
package com.evberix.liangdawang.consts;

public class Consts {
    /**
     * The form adapter compares item types against these distinct values 1 to 7; any other value
     * falls into its default input-style row.
     */
    public final static int LIST_ITEM_TYPE_SELECT = 1;
    public final static int LIST_ITEM_TYPE_INPUT = 2;
    public final static int LIST_ITEM_TYPE_TEXTAREA = 3;
    public final static int LIST_ITEM_TYPE_SEP_LINE = 4;
    public final static int LIST_ITEM_TYPE_TEXTVIEW = 5;
    public final static int LIST_ITEM_TYPE_LABEL = 6;
    public final static int LIST_ITEM_TYPE_DATE = 7;

    /**
     * These reuse the numbers 1 and 2 from the row types but belong to a separate set checked only
     * against PicDto types.
     */
    public final static int LIST_ITEM_PIC_TYPE_IMAGE = 1;
    public final static int LIST_ITEM_PIC_TYPE_ADD_BTN = 2;

    /**
     * Results sent back to update must use these extra names, or the row's text and value are set
     * to null.
     */
    public final static String KEY_INPUT_VALUE = "inputvalue";
    public final static String KEY_INPUT_TEXT = "inputtext";
    public final static String KEY_TREE_ITEM = "treeitem";

    public final static String LOCAL_INVALID_DATE_TYPE = "local_invalid_date_type";
    public final static String LOCAL_DEAL_TYPE = "local_deal_type";

}

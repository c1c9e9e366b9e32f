/*
 * Turns a selection-source id into a flat list of TreeItemDto rows and hands it to a
 * caller-supplied callback. doService maps the id to one private handler. localDealType builds a
 * fixed list itself. Every other handler passes the id and parameter map to HttpUtils.request and
 * builds the list inside the response callback. Rows made with the seven-argument constructor
 * carry a running counter from 1, a depth of 1, 2 or 3 that follows the JSON nesting, and the
 * counter of their parent row (0 at the top). A nested response therefore flattens into one list
 * ordered parent first, then its children. Some handlers treat an entry whose codeId is "99"
 * specially.
 */
package com.evberix.liangdawang.service.common;

import com.evberix.liangdawang.dto.common.TreeItemDto;
import com.evberix.liangdawang.util.HttpJSONArrayCallback;
import com.evberix.liangdawang.util.HttpJSONObjectCallback;
import com.evberix.liangdawang.util.HttpUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class SelectDataPrepareService {

    /**
     * Receives the finished list. HTTP-backed handlers call it once each time their response
     * callback runs; localDealType calls it before doService returns.
     */
    public interface SelectDataPrepareCallback {
        void callback(List<TreeItemDto> dataPrepared);
    }

    /**
     * Dispatches on the exact, case-sensitive serviceId, which is also forwarded unchanged as the
     * request id to HttpUtils. An id not listed matches no case, so no request is made and
     * callback is never invoked. A null serviceId makes the string switch throw
     * NullPointerException. serviceParam is passed through untouched by every handler except
     * localDealType, which ignores it.
     */
    public void doService(String serviceId, Map<String, String> serviceParam, SelectDataPrepareCallback callback) {
        switch (serviceId) {
            case "ebp_getAllVarietysAndLbs":
                ebpGetallvarietysandlbs(serviceId, serviceParam, callback);
                break;
            case "ebp_getGbInterNosByVarietyId":
                ebpGetgbinternosbyvarietyid(serviceId, serviceParam, callback);
                break;
            case "ebp_getAttrIdByVarietyId":
                ebpGetattridbyvarietyid(serviceId, serviceParam, callback);
                break;
            case "ebp_getListYears":
                ebpGetlistyears(serviceId, serviceParam, callback);
                break;
            case "ebp_getListPackingTypes":
                ebpGetlistpackingtypes(serviceId, serviceParam, callback);
                break;
            case "ebp_getListProvinceInfos":
                ebpGetlistprovinceinfos(serviceId, serviceParam, callback);
                break;
            case "ebp_getGbValuesByLdAndInterNo":
                ebpGetgbvaluesbyldandinterno(serviceId, serviceParam, callback);
                break;
            case "ebp_getListPriceTypes":
                ebpGetlistpricetypes(serviceId, serviceParam, callback);
                break;
            case "ebp_getListContracts":
                ebpGetlistcontracts(serviceId, serviceParam, callback);
                break;
            // Served from a fixed list rather than through HttpUtils, so its callback runs
            // synchronously inside doService.
            case "local_deal_type":
                localDealType(serviceId, serviceParam, callback);
                break;
            case "ebp_getListQualityChecks":
                ebpGetlistqualitychecks(serviceId, serviceParam, callback);
                break;
            case "ebp_getListNumChecks":
                ebpGetlistnumchecks(serviceId, serviceParam, callback);
                break;
            case "ebp_getAllInventory":
                ebpGetallinventory(serviceId, serviceParam, callback);
                break;
            case "ebp_getAllWares":
                ebpGetallwares(serviceId, serviceParam, callback);
                break;
            case "ebp_getListVatInvoice":
                ebpGetlistvatinvoice(serviceId, serviceParam, callback);
                break;
            case "ebp_getBidTradeSession":
                ebpGetbidtradesession(serviceId, serviceParam, callback);
                break;
            case "ebp_getBidReceiptType":
                ebpGetbidreceipttype(serviceId, serviceParam, callback);
                break;
            case "ebp_getBidVarietysAndLbs":
                ebpGetbidvarietysandlbs(serviceId, serviceParam, callback);
                break;
            case "ebp_getAllSuppliers":
                ebpGetallsuppliers(serviceId, serviceParam, callback);
                break;

        }
    }

    //货品质量要求
    private void ebpGetlistqualitychecks(String serviceId, Map<String, String> serviceParam, final SelectDataPrepareCallback callback) {
        // Expects a JSON array of objects with codeId and codeValue. Each becomes a depth-1 row
        // with codeId as the second and fourth constructor arguments and codeValue as the third.
        HttpUtils.request(serviceId, serviceParam, new HttpJSONArrayCallback() {
            @Override
            public void doCallback(JSONArray result) {
                List<TreeItemDto> list = new ArrayList<>();
                // nextId is the running row counter: it starts at 1 for every response and grows
                // by one per row added. The 0 passed as the sixth argument to top rows therefore
                // never equals a row counter.
                int nextId = 1;
                for (int i = 0; i < result.length(); i++) {
                    JSONObject jo = result.optJSONObject(i);
                    // The "99" entry is built with the last boolean argument false; every other
                    // entry gets true.
                    if ("99".equals(jo.optString("codeId"))) {
                        list.add(new TreeItemDto(nextId, jo.optString("codeId"), jo.optString("codeValue"), jo.optString("codeId"), 1, 0, false));
                        nextId++;
                    } else {
                        list.add(new TreeItemDto(nextId, jo.optString("codeId"), jo.optString("codeValue"), jo.optString("codeId"), 1, 0, true));
                        nextId++;
                    }
                }
                // When the last entry is "99", one more row is appended at depth 2, with parent
                // nextId - 1 (the "99" row's counter), "99" as second and fourth arguments, empty
                // text, and setInputOther(true). Example: [{codeId:"1"},{codeId:"99"}] gives rows
                // 1 and 2, then row 3 with parent 2. A "99" entry anywhere but last gets no extra
                // row, and an empty array skips this step and yields an empty list.
                if (result.length() > 0) {
                    JSONObject jo = result.optJSONObject(result.length() - 1);
                    if (jo != null && "99".equals(jo.optString("codeId"))) {
                        TreeItemDto dto = new TreeItemDto(nextId, "99", "", "99", 2, nextId - 1, true);
                        dto.setInputOther(true);
                        list.add(dto);
                    }
                }
                callback.callback(list);
            }
        });
    }

    //货品数量要求
    private void ebpGetlistnumchecks(String serviceId, Map<String, String> serviceParam, final SelectDataPrepareCallback callback) {
        // Same mapping, "99" flag and trailing-row rule as ebpGetlistqualitychecks; the two bodies
        // are identical.
        HttpUtils.request(serviceId, serviceParam, new HttpJSONArrayCallback() {
            @Override
            public void doCallback(JSONArray result) {
                List<TreeItemDto> list = new ArrayList<>();
                int nextId = 1;
                for (int i = 0; i < result.length(); i++) {
                    JSONObject jo = result.optJSONObject(i);
                    if ("99".equals(jo.optString("codeId"))) {
                        list.add(new TreeItemDto(nextId, jo.optString("codeId"), jo.optString("codeValue"), jo.optString("codeId"), 1, 0, false));
                        nextId++;
                    } else {
                        list.add(new TreeItemDto(nextId, jo.optString("codeId"), jo.optString("codeValue"), jo.optString("codeId"), 1, 0, true));
                        nextId++;
                    }
                }
                if (result.length() > 0) {
                    JSONObject jo = result.optJSONObject(result.length() - 1);
                    if (jo != null && "99".equals(jo.optString("codeId"))) {
                        TreeItemDto dto = new TreeItemDto(nextId, "99", "", "99", 2, nextId - 1, true);
                        dto.setInputOther(true);
                        list.add(dto);
                    }
                }
                callback.callback(list);
            }
        });
    }

    //交易方式
    private void localDealType(String serviceId, Map<String, String> serviceParam, final SelectDataPrepareCallback callback) {
        // Ignores serviceId and serviceParam. The two rows have counters 1 and 2 and codes "1" and
        // "2" as both second and fourth arguments, all at depth 1 with the last argument true.
        List<TreeItemDto> list = new ArrayList<>();
        list.add(new TreeItemDto(1, "1", "现货", "1", 1, 0, true));
        list.add(new TreeItemDto(2, "2", "预售", "2", 1, 0, true));
        // Called before this method returns, unlike the HTTP-backed handlers, whose callback waits
        // until HttpUtils invokes doCallback.
        callback.callback(list);
    }

    //交易节次
    private void ebpGetbidtradesession(String serviceId, Map<String, String> serviceParam, final SelectDataPrepareCallback callback) {
        // Plain one-level mapping: codeId as second and fourth arguments, codeValue as third, no
        // "99" handling. ebpGetallsuppliers, ebpGetgbinternosbyvarietyid and ebpGetlistyears map
        // entries the same way.
        HttpUtils.request(serviceId, serviceParam, new HttpJSONArrayCallback() {
            @Override
            public void doCallback(JSONArray result) {
                List<TreeItemDto> list = new ArrayList<>();
                int nextId = 1;
                for (int i = 0; i < result.length(); i++) {
                    JSONObject jo = result.optJSONObject(i);
                    list.add(new TreeItemDto(nextId, jo.optString("codeId"), jo.optString("codeValue"), jo.optString("codeId"), 1, 0, true));
                    nextId++;
                }
                callback.callback(list);
            }
        });
    }

    //获取所有供应商
    private void ebpGetallsuppliers(String serviceId, Map<String, String> serviceParam, final SelectDataPrepareCallback callback) {
        // Identical body to ebpGetbidtradesession. Counters restart at 1 for every response, so
        // they are unique only within one list.
        HttpUtils.request(serviceId, serviceParam, new HttpJSONArrayCallback() {
            @Override
            public void doCallback(JSONArray result) {
                List<TreeItemDto> list = new ArrayList<>();
                int nextId = 1;
                for (int i = 0; i < result.length(); i++) {
                    JSONObject jo = result.optJSONObject(i);
                    list.add(new TreeItemDto(nextId, jo.optString("codeId"), jo.optString("codeValue"), jo.optString("codeId"), 1, 0, true));
                    nextId++;
                }
                callback.callback(list);
            }
        });
    }

    //合同
    private void ebpGetlistcontracts(String serviceId, Map<String, String> serviceParam, final SelectDataPrepareCallback callback) {
        // Unlike the codeId/codeValue handlers, the third argument comes from codeName and the
        // fourth from codeValue, so the second and fourth can differ. ebpGetgbvaluesbyldandinterno
        // maps the same keys.
        HttpUtils.request(serviceId, serviceParam, new HttpJSONArrayCallback() {
            @Override
            public void doCallback(JSONArray result) {
                List<TreeItemDto> list = new ArrayList<>();
                int nextId = 1;
                for (int i = 0; i < result.length(); i++) {
                    JSONObject jo = result.optJSONObject(i);
                    list.add(new TreeItemDto(nextId, jo.optString("codeId"), jo.optString("codeName"), jo.optString("codeValue"), 1, 0, true));
                    nextId++;
                }
                callback.callback(list);
            }
        });
    }

    /**
     * Reads the keys id and text rather than codeId/codeValue. id fills both the second and fourth
     * arguments, and there is no "99" handling.
     */
    private void ebpGetbidreceipttype(String serviceId, Map<String, String> serviceParam, final SelectDataPrepareCallback callback) {
        HttpUtils.request(serviceId, serviceParam, new HttpJSONArrayCallback() {
            @Override
            public void doCallback(JSONArray result) {
                List<TreeItemDto> list = new ArrayList<>();
                int nextId = 1;
                for (int i = 0; i < result.length(); i++) {
                    JSONObject jo = result.optJSONObject(i);
                    list.add(new TreeItemDto(nextId, jo.optString("id"), jo.optString("text"), jo.optString("id"), 1, 0, true));
                    nextId++;
                }
                callback.callback(list);
            }
        });
    }

    //约定价类型
    private void ebpGetlistpricetypes(String serviceId, Map<String, String> serviceParam, final SelectDataPrepareCallback callback) {
        HttpUtils.request(serviceId, serviceParam, new HttpJSONArrayCallback() {
            @Override
            public void doCallback(JSONArray result) {
                List<TreeItemDto> list = new ArrayList<>();
                int nextId = 1;
                for (int i = 0; i < result.length(); i++) {
                    JSONObject jo = result.optJSONObject(i);
                    if ("99".equals(jo.optString("codeId"))) {
                        list.add(new TreeItemDto(nextId, jo.optString("codeId"), jo.optString("codeValue"), jo.optString("codeId"), 1, 0, false));
                        nextId++;
                    } else {
                        list.add(new TreeItemDto(nextId, jo.optString("codeId"), jo.optString("codeValue"), jo.optString("codeId"), 1, 0, true));
                        nextId++;
                    }
                }
                if (result.length() > 0) {
                    JSONObject jo = result.optJSONObject(result.length() - 1);
                    if (jo != null && "99".equals(jo.optString("codeId"))) {
                        TreeItemDto dto = new TreeItemDto(nextId, "99", "", "99", 2, nextId - 1, true);
                        dto.setInputOther(true);
                        list.add(dto);
                    }
                }
                callback.callback(list);
            }
        });
    }

    //根据品种ID获取属性
    private void ebpGetattridbyvarietyid(String serviceId, Map<String, String> serviceParam, final SelectDataPrepareCallback callback) {
        // Uses the object callback, so the response is one JSON object. The list always holds
        // exactly one item, made with the no-argument constructor with only setItemText(codeName)
        // and setItemValue(codeValue) applied; no counter, depth or parent is set. optString
        // yields an empty string for a missing key, so an object lacking either key still produces
        // that one item.
        HttpUtils.request(serviceId, serviceParam, new HttpJSONObjectCallback() {
            @Override
            public void doCallback(JSONObject result) {
                List<TreeItemDto> list = new ArrayList<>();
                TreeItemDto treeItemDto = new TreeItemDto();
                treeItemDto.setItemText(result.optString("codeName"));
                treeItemDto.setItemValue(result.optString("codeValue"));
                list.add(treeItemDto);
                callback.callback(list);
            }
        });
    }

    /**
     * Maps codeId, codeName and codeValue to the second, third and fourth arguments, as
     * ebpGetlistcontracts does.
     */
    private void ebpGetgbvaluesbyldandinterno(String serviceId, Map<String, String> serviceParam, final SelectDataPrepareCallback callback) {
        HttpUtils.request(serviceId, serviceParam, new HttpJSONArrayCallback() {
            @Override
            public void doCallback(JSONArray result) {
                List<TreeItemDto> list = new ArrayList<>();
                int nextId = 1;
                for (int i = 0; i < result.length(); i++) {
                    JSONObject jo = result.optJSONObject(i);
                    list.add(new TreeItemDto(nextId,jo.optString("codeId"),jo.optString("codeName"),jo.optString("codeValue"), 1, 0, true));
                    nextId++;
                }
                callback.callback(list);
            }
        });
    }

    /**
     * Same flat codeId/codeValue mapping as ebpGetbidtradesession, with every row
     * clickable-flagged true and at depth 1.
     */
    private void ebpGetgbinternosbyvarietyid(String serviceId, Map<String, String> serviceParam, final SelectDataPrepareCallback callback) {
        HttpUtils.request(serviceId, serviceParam, new HttpJSONArrayCallback() {
            @Override
            public void doCallback(JSONArray result) {
                List<TreeItemDto> list = new ArrayList<>();
                int nextId = 1;
                for (int i = 0; i < result.length(); i++) {
                    JSONObject jo = result.optJSONObject(i);
                    list.add(new TreeItemDto(nextId, jo.optString("codeId"), jo.optString("codeValue"), jo.optString("codeId"), 1, 0, true));
                    nextId++;
                }
                callback.callback(list);
            }
        });
    }

    //粮食年份
    private void ebpGetlistyears(String serviceId, Map<String, String> serviceParam, final SelectDataPrepareCallback callback) {
        // Same flat mapping as ebpGetbidtradesession. A "99" entry here is an ordinary row, with
        // no extra row and no false flag.
        HttpUtils.request(serviceId, serviceParam, new HttpJSONArrayCallback() {
            @Override
            public void doCallback(JSONArray result) {
                List<TreeItemDto> list = new ArrayList<>();
                int nextId = 1;

                for (int i = 0; i < result.length(); i++) {
                    JSONObject jo = result.optJSONObject(i);
                    list.add(new TreeItemDto(nextId, jo.optString("codeId"), jo.optString("codeValue"), jo.optString("codeId"), 1, 0, true));
                    nextId++;
                }
                callback.callback(list);
            }
        });
    }

    //粮食包装
    private void ebpGetlistpackingtypes(String serviceId, Map<String, String> serviceParam, final SelectDataPrepareCallback callback) {
        // Entries map like ebpGetbidtradesession, and a "99" entry keeps the last argument true
        // because the loop does not test for it. Only the trailing-row rule of
        // ebpGetlistqualitychecks is applied afterwards.
        HttpUtils.request(serviceId, serviceParam, new HttpJSONArrayCallback() {
            @Override
            public void doCallback(JSONArray result) {
                List<TreeItemDto> list = new ArrayList<>();
                int nextId = 1;
                for (int i = 0; i < result.length(); i++) {
                    JSONObject jo = result.optJSONObject(i);
                    list.add(new TreeItemDto(nextId, jo.optString("codeId"), jo.optString("codeValue"), jo.optString("codeId"), 1, 0, true));
                    nextId++;
                }
                if (result.length() > 0) {
                    JSONObject jo = result.optJSONObject(result.length() - 1);
                    if (jo != null && "99".equals(jo.optString("codeId"))) {
                        TreeItemDto dto = new TreeItemDto(nextId, "99", "", "99", 2, nextId - 1, true);
                        dto.setInputOther(true);
                        list.add(dto);
                    }
                }
                callback.callback(list);
            }
        });
    }

    //粮食产地
    private void ebpGetlistprovinceinfos(String serviceId, Map<String, String> serviceParam, final SelectDataPrepareCallback callback) {
        // Identical to ebpGetlistpackingtypes: the "99" entry stays true in the loop, and the
        // extra depth-2 row is added only when it is the last entry.
        HttpUtils.request(serviceId, serviceParam, new HttpJSONArrayCallback() {
            @Override
            public void doCallback(JSONArray result) {
                List<TreeItemDto> list = new ArrayList<>();
                int nextId = 1;
                for (int i = 0; i < result.length(); i++) {
                    JSONObject jo = result.optJSONObject(i);
                    list.add(new TreeItemDto(nextId, jo.optString("codeId"), jo.optString("codeValue"), jo.optString("codeId"), 1, 0, true));
                    nextId++;
                }
                if (result.length() > 0) {
                    JSONObject jo = result.optJSONObject(result.length() - 1);
                    if (jo != null && "99".equals(jo.optString("codeId"))) {
                        TreeItemDto dto = new TreeItemDto(nextId, "99", "", "99", 2, nextId - 1, true);
                        dto.setInputOther(true);
                        list.add(dto);
                    }

                }
                callback.callback(list);
            }
        });
    }

    //招标品种
    private void ebpGetbidvarietysandlbs(String serviceId, Map<String, String> serviceParam, final SelectDataPrepareCallback callback) {
        // Two-level response: each top object supplies codeId and codeName for a group row and a
        // codeValue array of children, and the list is filled group by group.
        HttpUtils.request(serviceId, serviceParam, new HttpJSONArrayCallback() {
            @Override
            public void doCallback(JSONArray result) {
                List<TreeItemDto> list = new ArrayList<>();
                int nextId = 1;
                for (int i = 0; i < result.length(); i++) {
                    // groupId captures the group row's counter before it is incremented, so every
                    // child of this group records that counter as its parent.
                    int groupId = nextId;
                    JSONObject jo = result.optJSONObject(i);
                    // Group rows are built with the last argument false, children with true.
                    list.add(new TreeItemDto(nextId, jo.optString("codeId"), jo.optString("codeName"), jo.optString("codeId"), 1, 0, false));
                    nextId++;
                    // Each group object is expected to carry a codeValue array, because the inner
                    // loop reads its length directly.
                    JSONArray array = jo.optJSONArray("codeValue");
                    for (int j = 0; j < array.length(); j++) {
                        // Children use their codeId as second and fourth arguments and codeValue
                        // as third, at depth 2. Example: groups A (children a1, a2) and B (child
                        // b1) give A=1 with parent 0, a1=2 and a2=3 with parent 1, B=4, and b1=5
                        // with parent 4.
                        list.add(new TreeItemDto(nextId, array.optJSONObject(j).optString("codeId"), array.optJSONObject(j).optString("codeValue"), array.optJSONObject(j).optString("codeId"), 2, groupId, true));
                        nextId++;
                    }
                }
                callback.callback(list);
            }
        });
    }

    /**
     * Identical body to ebpGetbidvarietysandlbs; ebpGetallinventory shares it too.
     */
    private void ebpGetallvarietysandlbs(String serviceId, Map<String, String> serviceParam, final SelectDataPrepareCallback callback) {
        HttpUtils.request(serviceId, serviceParam, new HttpJSONArrayCallback() {
            @Override
            public void doCallback(JSONArray result) {
                List<TreeItemDto> list = new ArrayList<>();
                int nextId = 1;
                for (int i = 0; i < result.length(); i++) {
                    int groupId = nextId;
                    JSONObject jo = result.optJSONObject(i);
                    list.add(new TreeItemDto(nextId, jo.optString("codeId"), jo.optString("codeName"), jo.optString("codeId"), 1, 0, false));
                    nextId++;
                    JSONArray array = jo.optJSONArray("codeValue");
                    for (int j = 0; j < array.length(); j++) {
                        list.add(new TreeItemDto(nextId, array.optJSONObject(j).optString("codeId"), array.optJSONObject(j).optString("codeValue"), array.optJSONObject(j).optString("codeId"), 2, groupId, true));
                        nextId++;
                    }
                }
                callback.callback(list);
            }
        });
    }

    //仓库
    private void ebpGetallwares(String serviceId, Map<String, String> serviceParam, final SelectDataPrepareCallback callback) {
        // Three-level response: top objects each hold a codeValue array of second-level objects,
        // and each of those holds a codeValue array of leaf entries. The list is filled
        // depth-first, with one counter running across all levels.
        HttpUtils.request(serviceId, serviceParam, new HttpJSONArrayCallback() {
            @Override
            public void doCallback(JSONArray result) {
                List<TreeItemDto> list = new ArrayList<>();
                int nextId = 1;
                for (int i = 0; i < result.length(); i++) {
                    // groupId keeps the top row's counter as the parent of its second-level rows;
                    // subGroupId below does the same for leaves.
                    int groupId = nextId;
                    JSONObject jo = result.optJSONObject(i);
                    list.add(new TreeItemDto(nextId, jo.optString("codeId"), jo.optString("codeName"), jo.optString("codeId"), 1, 0, false));
                    nextId++;
                    JSONArray array = jo.optJSONArray("codeValue");
                    for (int j = 0; j < array.length(); j++) {
                        int subGroupId = nextId;
                        JSONObject jo1 = array.optJSONObject(j);
                        // Second-level rows take codeName as third argument and last argument
                        // false, like top rows. jo1 and array.optJSONObject(j) are the same
                        // object.
                        list.add(new TreeItemDto(nextId, array.optJSONObject(j).optString("codeId"), array.optJSONObject(j).optString("codeName"), array.optJSONObject(j).optString("codeId"), 2, groupId, false));
                        nextId++;
                        JSONArray array1 = jo1.optJSONArray("codeValue");
                        for (int k = 0; k < array1.length(); k++) {
                            JSONObject jo2 = array1.optJSONObject(k);
                            // A leaf "99" is added at depth 3 with the last argument false, others
                            // with true.
                            if ("99".equals(jo2.optString("codeId"))) {
                                list.add(new TreeItemDto(nextId, jo2.optString("codeId"), jo2.optString("codeValue"), jo2.optString("codeId"), 3, subGroupId, false));
                                nextId++;
                            } else {
                                list.add(new TreeItemDto(nextId, jo2.optString("codeId"), jo2.optString("codeValue"), jo2.optString("codeId"), 3, subGroupId, true));
                                nextId++;
                            }
                        }
                        // Unlike the flat lists, no row is appended here. When the last leaf of
                        // this second-level group is "99", that leaf, still the list's final
                        // element, is rewritten in place: id and value "99", empty text, clickable
                        // and input-other set. Example: leaves "5" and "99" under second-level row
                        // 2 become rows 3 and 4 with parent 2, and row 4 is rewritten.
                        if (array1.length() > 0) {
                            JSONObject jo2 = array1.optJSONObject(array1.length() - 1);
                            if (jo2 != null && "99".equals(jo2.optString("codeId"))) {
                                list.get(list.size() - 1).setItemId("99");
                                list.get(list.size() - 1).setClickable(true);
                                list.get(list.size() - 1).setItemValue("99");
                                list.get(list.size() - 1).setItemText("");
                                list.get(list.size() - 1).setInputOther(true);
                            }

                        }
                    }
                }
                callback.callback(list);
            }
        });
    }

    //获取库存货品
    private void ebpGetallinventory(String serviceId, Map<String, String> serviceParam, final SelectDataPrepareCallback callback) {
        // Same two-level flattening as ebpGetbidvarietysandlbs, with groupId as each child's
        // parent and counters running across groups.
        HttpUtils.request(serviceId, serviceParam, new HttpJSONArrayCallback() {
            @Override
            public void doCallback(JSONArray result) {
                List<TreeItemDto> list = new ArrayList<>();
                int nextId = 1;
                for (int i = 0; i < result.length(); i++) {
                    int groupId = nextId;
                    JSONObject jo = result.optJSONObject(i);
                    list.add(new TreeItemDto(nextId, jo.optString("codeId"), jo.optString("codeName"), jo.optString("codeId"), 1, 0, false));
                    nextId++;
                    JSONArray array = jo.optJSONArray("codeValue");
                    for (int j = 0; j < array.length(); j++) {
                        list.add(new TreeItemDto(nextId, array.optJSONObject(j).optString("codeId"), array.optJSONObject(j).optString("codeValue"), array.optJSONObject(j).optString("codeId"), 2, groupId, true));
                        nextId++;
                    }
                }
                callback.callback(list);
            }
        });
    }

    //发票种类
    private void ebpGetlistvatinvoice(String serviceId, Map<String, String> serviceParam, final SelectDataPrepareCallback callback) {
        // Same flat mapping, "99" flag and trailing-row rule as ebpGetlistqualitychecks.
        HttpUtils.request(serviceId, serviceParam, new HttpJSONArrayCallback() {
            @Override
            public void doCallback(JSONArray result) {
                List<TreeItemDto> list = new ArrayList<>();
                int nextId = 1;
                for (int i = 0; i < result.length(); i++) {
                    JSONObject jo = result.optJSONObject(i);
                    if ("99".equals(jo.optString("codeId"))) {
                        list.add(new TreeItemDto(nextId, jo.optString("codeId"), jo.optString("codeValue"), jo.optString("codeId"), 1, 0, false));
                        nextId++;
                    } else {
                        list.add(new TreeItemDto(nextId, jo.optString("codeId"), jo.optString("codeValue"), jo.optString("codeId"), 1, 0, true));
                        nextId++;
                    }
                }
                if (result.length() > 0) {
                    JSONObject jo = result.optJSONObject(result.length() - 1);
                    if (jo != null && "99".equals(jo.optString("codeId"))) {
                        // nextId - 1 is the counter of the "99" row just added in the loop: it was
                        // the last entry, and nextId was incremented once after it.
                        TreeItemDto dto = new TreeItemDto(nextId, "99", "", "99", 2, nextId - 1, true);
                        dto.setInputOther(true);
                        list.add(dto);
                    }
                }
                callback.callback(list);
            }
        });
    }
}

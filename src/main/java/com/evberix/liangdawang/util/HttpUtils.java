/*
 * Builds gateway URLs for named services and posts them through xUtils, reporting results to one
 * of two callback interfaces. Every request URL carries the same fixed query fields (version,
 * signature info, algorithm, language) plus a fresh reqNo. Caller parameters are appended to the
 * query string rather than sent as a form body. request parses the reply as JSON and passes a
 * status code to Callback, which HttpJSONObjectCallback and HttpJSONArrayCallback unwrap.
 * sepRequest, sepCRequest and upload pass the raw reply text to SepCallback, and upload alone
 * sends a multipart body carrying files.
 */
package com.evberix.liangdawang.util;

import android.util.Log;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.util.KeyValue;
import org.xutils.http.RequestParams;
import org.xutils.http.body.MultipartBody;
import org.xutils.x;

public class HttpUtils {

    /**
     * Each constant is a service name passed as the service argument and appended right after
     * "service=" in BASE_URL; that value selects which operation is requested.
     */
    public static final String REG = "portal_newStaffCommit";
    public static final String LOGIN = "exg_login";
    public static final String HOME_PRICE_STOCK_DATA = "portal_getKpicData";
    public static final String HOME_BANNER = "portal_getHomeUpOrdownImg";
    public static final String HOME_NEWS = "portal_getHomeIndustryData";
    public static final String HOME_SHOP_DATA = "portal_getHomeData";
    public static final String SUMMURY = "portal_getSignNum";
    public static final String SEND_CODE = "phone_check_code";
    public static final String EBP_GETSPOTLIST = "ebp_getSpotList";
    public static final String EBP_ATTENDLIST = "ebp_attendList";
    public static final String EBP_UNATTENDLIST = "ebp_unAttendList";
    public static final String EBP_GETSPOTLISTDETAIL = "ebp_getSpotListDetail";
    public static final String EBP_GETWARESBYVARIETYIDANDPROVINCENO = "ebp_getWaresByVarietyIdAndProvinceNo";
    public static final String EBP_SPOTLISTCREATE = "ebp_spotListCreate";
    public static final String EBP_GETATTRIDBYVARIETYID = "ebp_getAttrIdByVarietyId";
    public static final String PORTAL_GETBIDTRADESESSIONLIST = "portal_getBidTradeSessionList";
    public static final String EBP_GETBIDTRADESESSION = "ebp_getBidTradeSession";
    public static final String EBP_GETALLWARES = "ebp_getAllWares";
    public static final String EBP_GETALLPROVINCEINFOS = "ebp_getAllProvinceInfos";
    public static final String EBP_GETALLINVENTORY = "ebp_getAllInventory";
    public static final String EBP_GETLISTCONTRACTS = "ebp_getListContracts";
    public static final String EBP_GETALLVARIETYSANDLBS = "ebp_getAllVarietysAndLbs";
    public static final String EBP_GETALLSUPPLIERS = "ebp_getAllSuppliers";
    public static final String EBP_GETGBINTERNOSBYVARIETYID = "ebp_getGbInterNosByVarietyId";
    public static final String EBP_ADDBARGAINING = "ebp_addBargaining";//新增议货单
    public static final String EBP_GETLISTPROVINCEINFOS = "ebp_getListProvinceInfos";//交货地省份
    public static final String EBP_GETCITYSBYPROVINCENO = "ebp_getCitysByProvinceNo";//交货地城市
    public static final String EBP_GETLISTPRICETYPES = "ebp_getListPriceTypes";        //议货类型
    public static final String EBP_GETLISTPACKINGTYPES = "ebp_getListPackingTypes";    //pack
    public static final String EBP_GETLISTQUALITYCHECKS = "ebp_getListQualityChecks";   //quality_check
    public static final String EBP_GETLISTNUMCHECKS = "ebp_getListNumChecks";     //num_check
    public static final String EBP_GETLISTVATINVOICE = "ebp_getListVatInvoice";   //vat_invoice
    public static final String EBP_GETLISTBARGAININGINFO = "ebp_getListBargainingInfo";//查询议价单
    public static final String EBP_GETLISTYEARS = "ebp_getListYears";  ///交货年份
    public static final String UPLOADGOODSVOUCHER = "uploadGoodsVoucher";//上传挂名证书
    public static final String EBP_BIDTARGETCREATE = "ebp_bidTargetCreate";//提交指标
    public static final String EBP_GETBIDRECEIPTTYPE = "ebp_getBidReceiptType";//用途列表
    public static final String EBP_GETBIDBOND = "ebp_getBidBond";//竞价保证金额用途
    public static final String EBP_GETGBVALUESBYLDANDINTERNO = "ebp_getGbValuesByLdAndInterNo";//遍历gbValues属性
    public static final String EBP_GETBIDVARIETYSANDLBS = "ebp_getBidVarietysAndLbs";//可竞价品种
    public static final String PERSON_INFO = "ebp_selectMyMerchantAccountInfo";//会员个人信息


    /**
     * These fixed values are sent unchanged as query fields on every request built below.
     */
    private static final String SIGNATURE = "RSA";
    private static final String SIGN = "12";
    private static final String VERSION = "5.0.0-TEST";
    /**
     * The server root can be overridden with the ldw.server system property; otherwise the
     * built-in default is used, and BASE_URL, and so every request, depends on it.
     */
    public static final String BASE_PATH = System.getProperty("ldw.server", "https://203.0.113.10:8443");
    private static final String BASE_URL = BASE_PATH + "/gateway/nonbatch?service=";
    private static final String LANGUAGE = "zh_CN";
    /**
     * Supplies the eight-digit date part of reqNo; this one static instance is shared by all calls
     * through this class.
     */
    private static final SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");

    /**
     * Receives code 0 with the parsed reply, or -1 with a Chinese error message and null data.
     */
    public interface Callback {
        public void callback(int code, String msg, JSONObject data);
    }

    /**
     * Receives the raw reply text, or null when the request failed or was cancelled.
     */
    public interface SepCallback {
        public void callback(String data);
    }

    /**
     * Percent-encodes a key or value in UTF-8 for the query string; a null value becomes the text
     * "null" through String.valueOf. Example: "a b&c" becomes "a+b%26c".
     */
    public static String encodeParam(String value) {
        String s = String.valueOf(value);
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return s;
        }
    }

    /**
     * Posts with no form body, since all parameters ride in the URL; a reply that is not a JSON
     * object reaches the callback as -1. The parameter order in the URL follows the map's
     * iteration order.
     */
    public static void request(String service, Map<String, String> params_, final Callback callback) {

        String url = BASE_URL + service;
        url += "&version=" + VERSION;
        url += "&signatureInfo=" + SIGN;
        url += "&signatureAlgorithm=" + SIGNATURE;
        // reqNo is "REQ", the current date and a random eight-digit number. Math.random() in [0,1)
        // times 9 plus 1 lies in [1,10); multiplied by 10000000 and truncated it gives 10000000 to
        // 99999999, so 0.5 gives 55000000.
        url += "&reqNo=REQ" + sdf.format(new Date()) + (int) ((Math.random() * 9 + 1) * 10000000);
        url += "&language=" + LANGUAGE;
        // A null map sends only the fixed fields.
        if (params_ != null) {

            for (String key :
                    params_.keySet()) {

                // Keys and values are both encoded so that "&", "=" or spaces inside them cannot
                // split the query into wrong fields.
                url += "&" + encodeParam(key) + "=" + encodeParam(params_.get(key));

            }
        }

        Log.d("httputils===", "request: " + service);

        RequestParams params = new RequestParams(url);

        x.http().post(params, new org.xutils.common.Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                Log.d("=======", "onSuccess: " + result);
                try {
                    // Only a top-level JSON object is accepted; a JSON array or plain-text reply
                    // throws here and is reported as invalid server data.
                    JSONObject o = new JSONObject(result);
                    callback.callback(0, "", o);
                } catch (JSONException e) {
                    e.printStackTrace();
                    callback.callback(-1, "服务器返回数据不合法", null);
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                // All network and HTTP errors collapse into one generic message, and the exception
                // itself is not passed on.
                callback.callback(-1, "请求失败", null);
            }

            @Override
            public void onCancelled(CancelledException cex) {
                callback.callback(-1, "请求被取消", null);
            }

            @Override
            public void onFinished() {

            }
        });
    }

    /**
     * Builds the URL the same way as request but hands the reply text over unparsed, so callers
     * parse it themselves. Error and cancellation both yield null and cannot be told apart.
     */
    public static void sepRequest(String service, Map<String, String> params, final SepCallback callback) {

        String url = BASE_URL + service;
        url += "&version=" + VERSION;
        url += "&signatureInfo=" + SIGN;
        url += "&signatureAlgorithm=" + SIGNATURE;
        url += "&reqNo=REQ" + sdf.format(new Date()) + (int) ((Math.random() * 9 + 1) * 10000000);
        url += "&language=" + LANGUAGE;
        if (params != null) {

            for (String key :
                    params.keySet()) {

                url += "&" + encodeParam(key) + "=" + encodeParam(params.get(key));

            }
        }

        RequestParams requestParams = new RequestParams(url);

        x.http().post(requestParams, new org.xutils.common.Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                Log.d("=======", "onSuccess: " + result);
                // Any reply body counts as success here, including an error payload sent by the
                // server.
                callback.callback(result);
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                callback.callback(null);
            }

            @Override
            public void onCancelled(CancelledException cex) {
                callback.callback(null);
            }

            @Override
            public void onFinished() {

            }
        });
    }

    /**
     * Takes the extra query as one ready-made string, such as "a=1&b=2", and appends it verbatim.
     * Nothing is encoded, so callers must encode the values themselves, for example with
     * encodeParam.
     */
    public static void sepCRequest(String service, String urlParams, final SepCallback callback) {

        String url = BASE_URL + service;
        url += "&version=" + VERSION;
        url += "&signatureInfo=" + SIGN;
        url += "&signatureAlgorithm=" + SIGNATURE;
        url += "&reqNo=REQ" + sdf.format(new Date()) + (int) ((Math.random() * 9 + 1) * 10000000);
        url += "&language=" + LANGUAGE;
        // A null string adds nothing, while an empty one leaves a trailing "&".
        if (urlParams != null) {

            url += "&" + urlParams;
        }

        RequestParams requestParams = new RequestParams(url);

        x.http().post(requestParams, new org.xutils.common.Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                Log.d("=======", "onSuccess: " + result);
                callback.callback(result);
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                callback.callback(null);
            }

            @Override
            public void onCancelled(CancelledException cex) {
                callback.callback(null);
            }

            @Override
            public void onFinished() {

            }
        });
    }

    /**
     * 上传文件
     *
     * @param service     服务名称
     * @param files       文件列表
     * @param params_     接口参数
     * @param sepCallback 回调
     */
    public static void upload(String service, final List<File> files, Map<String, String> params_, final SepCallback sepCallback) {

        // Parameters go in the query string exactly as in request; only the files travel in the
        // request body.
        String url = BASE_URL + service;
        url += "&version=" + VERSION;
        url += "&signatureInfo=" + SIGN;
        url += "&signatureAlgorithm=" + SIGNATURE;
        url += "&reqNo=REQ" + sdf.format(new Date()) + (int) ((Math.random() * 9 + 1) * 10000000);
        url += "&language=" + LANGUAGE;
        if (params_ != null) {

            for (String key :
                    params_.keySet()) {

                url += "&" + encodeParam(key) + "=" + encodeParam(params_.get(key));

            }
        }

        RequestParams params = new RequestParams(url);

        // files must not be null, because the loop below would throw NullPointerException; an
        // empty list produces a multipart body with no parts.
        List<KeyValue> paramsList = new ArrayList<KeyValue>();

        for (File f :
                files) {

            // Every file is sent under the same field name "file", so the server receives them as
            // repeated parts in list order.
            paramsList.add(new KeyValue("file", f));

        }

        MultipartBody multipartBody = new MultipartBody(paramsList, "UTF-8");
        params.setRequestBody(multipartBody);
        params.setMultipart(true);

        x.http().post(params, new org.xutils.common.Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                Log.d("=======", "onSuccess: " + result);
                // The reply is passed on unparsed; null again marks error or cancellation.
                sepCallback.callback(result);
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                sepCallback.callback(null);
            }

            @Override
            public void onCancelled(CancelledException cex) {
                sepCallback.callback(null);
            }

            @Override
            public void onFinished() {

            }
        });

    }

}

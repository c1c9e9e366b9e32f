/*
 * Shows the details of one spot listing and lets the user buy it, follow or unfollow it, or open
 * its prospectus. onCreate sends the listing id and staff number to "ebp_getSpotListDetail". The
 * callback fills the fixed fields, appends one row per commodity attribute to moreinfo, and stores
 * trade, attention and contractId. The activity-level bundle keeps the raw response and listNo so
 * buyAction can pass them to SpotShopBuyActivity. The loading flag stays true until that callback
 * finishes, and both buyAction and favAction do nothing while it is set.
 */
package com.evberix.liangdawang.activity.spotshop;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evberix.liangdawang.R;
import com.evberix.liangdawang.activity.base.BaseActivity;
import com.evberix.liangdawang.activity.common.PdfViewActivity;
import com.evberix.liangdawang.activity.login.LoginActivity;
import com.evberix.liangdawang.util.CheckUtils;
import com.evberix.liangdawang.util.HttpJSONObjectCallback;
import com.evberix.liangdawang.util.HttpUtils;
import com.evberix.liangdawang.util.UserUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

@ContentView(R.layout.activity_spot_shop_details)
public class SpotShopDetailsActivity extends BaseActivity {

    /**
     * Filled only in the detail callback, with the raw response under "data" and the listing key
     * under "listNo", and handed as is to SpotShopBuyActivity.
     */
    Bundle bundle = new Bundle();

    @ViewInject(R.id.fav_btn_icon)
    ImageView favBtnIcon;
    @ViewInject(R.id.fav_btn_text)
    TextView favBtnText;
    @ViewInject(R.id.fav_btn_line)
    View favBtnLine;
    @ViewInject(R.id.moreinfo)
    LinearLayout moreinfo;
    @ViewInject(R.id.receiptTypeCn)
    TextView receiptTypeCn;
    @ViewInject(R.id.qualityCheck)
    TextView qualityCheck;
    @ViewInject(R.id.numCheck)
    TextView numCheck;
    @ViewInject(R.id.deliverProvinceDeliverWare)
    TextView deliverProvinceDeliverWare;
    @ViewInject(R.id.deliverStartDateDeliverEndDate)
    TextView deliverStartDateDeliverEndDate;
    @ViewInject(R.id.minSaleQuantity)
    TextView minSaleQuantity;
    @ViewInject(R.id.floatingRatio)
    TextView floatingRatio;
    @ViewInject(R.id.custName)
    TextView custName;
    @ViewInject(R.id.packingType)
    TextView packingType;
    @ViewInject(R.id.originPlace)
    TextView originPlace;
    @ViewInject(R.id.remark)
    TextView remark;
    @ViewInject(R.id.noSaleQuantity)
    TextView noSaleQuantity;
    @ViewInject(R.id.saleQuantity)
    TextView saleQuantity;
    @ViewInject(R.id.listPrice)
    TextView listPrice;
    @ViewInject(R.id.goodsYear)
    TextView goodsYear;
    @ViewInject(R.id.interName)
    TextView interName;
    @ViewInject(R.id.varietyId)
    TextView varietyId;
    @ViewInject(R.id.innerContractNo)
    TextView innerContractNo;
    @ViewInject(R.id.saleStyle)
    TextView saleStyle;

    /**
     * Listing key taken from the intent's "id" extra; sent with the detail request and with every
     * follow or unfollow request.
     */
    String listNo = "";

    /**
     * The grey underline for the not-followed state; the not-followed text uses colorUnfav, and
     * the followed state uses colorFaved for both text and underline.
     */
    int colorUnfavBg = Color.parseColor("#BFBFBF");
    int colorUnfav = Color.parseColor("#333333");
    int colorFaved = Color.parseColor("#FF8000");

    /**
     * Set false only at the end of the detail callback, so taps on buy or follow before the
     * response arrives are ignored.
     */
    boolean loading = true;
    /**
     * trade is read from listDetailBO, while attention is read from the top level of the response.
     */
    boolean trade = false;
    boolean attention = false;

    /**
     * Used for both ends of the delivery range, e.g. "2020/03/01-2020/03/31".
     */
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Views must be injected before the request is sent, because the callback writes into
        // them.
        x.view().inject(this);

        // The caller must put the listing id in the intent extras as the "id" string.
        listNo = this.getIntent().getExtras().getString("id");

        String staffNo = UserUtils.staffNo();
        Map<String, String> params = new HashMap<>();
        params.put("listNo", listNo);
        params.put("staffNo", staffNo);

        // Kept final so the anonymous callback can inflate the attribute rows.
        final LayoutInflater inflater = LayoutInflater.from(this);
        HttpUtils.request("ebp_getSpotListDetail", params, new HttpJSONObjectCallback() {
            @Override
            public void doCallback(JSONObject response) {
                // Stored first, so the buy screen receives the full JSON response, not only the
                // fields shown here.
                bundle.putString("data", response.toString());
                bundle.putString("listNo", listNo);

                // Each array element becomes one title/value row, added to moreinfo in array
                // order.
                JSONArray commodityInfoAttrBOs = response.optJSONArray("commodityInfoAttrBOs");
                for (int i = 0; i < commodityInfoAttrBOs.length(); i++) {
                    // Inflated with a null parent, so layout_ attributes on the row's root are not
                    // applied when it is added to moreinfo.
                    View item = inflater.inflate(R.layout.item_spot_shop_details, null);
                    TextView title = (TextView) item.findViewById(R.id.title);
                    TextView value = (TextView) item.findViewById(R.id.value);
                    title.setText(commodityInfoAttrBOs.optJSONObject(i).optString("attrName"));
                    value.setText(commodityInfoAttrBOs.optJSONObject(i).optString("attrValue"));
                    moreinfo.addView(item);
                }

                JSONObject listDetailBO = response.optJSONObject("listDetailBO");
                // contractId comes from the top level of the response, not from listDetailBO;
                // viewMore needs it to build the PDF path.
                contractId = response.optString("contractId");
                receiptTypeCn.setText(listDetailBO.optString("receiptTypeCn"));
                qualityCheck.setText(listDetailBO.optString("qualityCheck"));
                numCheck.setText(listDetailBO.optString("numCheck"));
                // Province and warehouse are joined with no separator.
                deliverProvinceDeliverWare.setText(listDetailBO.optString("deliverProvince") + listDetailBO.optString("deliverWare"));
                // Dates arrive as epoch milliseconds; a missing value reads as 0, which formats as
                // the epoch date in the device's time zone.
                deliverStartDateDeliverEndDate.setText(sdf.format(new Date(listDetailBO.optLong("deliverStartDate"))) + "-" + sdf.format(new Date(listDetailBO.optLong("deliverEndDate"))));
                minSaleQuantity.setText(listDetailBO.optString("minSaleQuantity"));
                floatingRatio.setText(listDetailBO.optString("floatingRatio"));
                custName.setText(listDetailBO.optString("custName"));
                packingType.setText(listDetailBO.optString("packingType"));
                originPlace.setText(listDetailBO.optString("originPlace"));
                remark.setText(listDetailBO.optString("remark"));
                // Only the unsold quantity gets the ton suffix; the price below gets the yuan
                // sign.
                noSaleQuantity.setText(listDetailBO.optString("noSaleQuantity") + "吨");
                saleQuantity.setText(listDetailBO.optString("saleQuantity"));
                listPrice.setText("¥" + listDetailBO.optString("listPrice"));
                goodsYear.setText(listDetailBO.optString("goodsYear"));
                interName.setText(listDetailBO.optString("interName"));
                varietyId.setText(listDetailBO.optString("varietyId"));
                innerContractNo.setText(listDetailBO.optString("innerContractNo"));
                // The value "现售" gets background1; any other value, including an empty one, gets
                // background2.
                if ("现售".equals(listDetailBO.optString("saleStyle"))) {
                    saleStyle.setBackgroundResource(R.drawable.home_list_item_text_background1);
                } else
                    saleStyle.setBackgroundResource(R.drawable.home_list_item_text_background2);
                saleStyle.setText(listDetailBO.optString("saleStyle"));

                // The follow button is styled here from attention, using the same resources and
                // colours as the toggle handlers in favAction.
                attention = response.optBoolean("attention");
                trade = listDetailBO.optBoolean("trade");
                if (attention) {
                    favBtnIcon.setImageResource(R.mipmap.faved);
                    favBtnText.setText("已关注");
                    favBtnText.setTextColor(colorFaved);
                    favBtnLine.setBackgroundColor(colorFaved);
                } else {
                    favBtnIcon.setImageResource(R.mipmap.fav);
                    favBtnText.setText("未关注");
                    favBtnText.setTextColor(colorUnfav);
                    favBtnLine.setBackgroundColor(colorUnfavBg);
                }
                // Cleared last, so by the time the handlers act, trade, attention, contractId and
                // the bundle are all set.
                loading = false;

            }
        });

    }

    @Event(R.id.back)
    private void backAction(View v) {
        this.finish();
    }

    /**
     * After loading, it shows a toast when trade is false. Otherwise a logged-out user goes to
     * LoginActivity without the bundle, and a logged-in user goes to SpotShopBuyActivity with it.
     */
    @Event(R.id.btnLeft)
    private void buyAction(View v) {
        if (!loading){
            if(trade){
                if (UserUtils.unlogin()) {
                    gotoActivity(LoginActivity.class);
                } else {
                    gotoActivity(SpotShopBuyActivity.class, bundle);
                }
            }else{
                Toast.makeText(this, "不允许购买", Toast.LENGTH_LONG).show();
            }
        }
    }


    /**
     * The request is chosen by the current attention: unfollow if followed, follow if not.
     * attention and the button style change only when the reply's "result" is "success". Any other
     * reply, or a reply that fails to parse, shows a toast and leaves the state as it was.
     */
    @Event(R.id.fav)
    private void favAction(View v) {
        if (!loading) {
            Map<String, String> params = new HashMap<>();
            params.put("staffNo", UserUtils.staffNo());
            params.put("listNo", listNo);

            if (attention) {
                HttpUtils.sepRequest("ebp_unAttendList", params, new HttpUtils.SepCallback() {
                    @Override
                    public void callback(String response) {
                        try {
                            JSONObject json = new JSONObject(response);
                            // The reply is parsed by hand because sepRequest delivers a raw
                            // string, not a JSONObject.
                            if ("success".equals(json.optString("result"))) {
                                attention = false;
                                favBtnIcon.setImageResource(R.mipmap.fav);
                                favBtnText.setText("未关注");
                                favBtnText.setTextColor(colorUnfav);
                                favBtnLine.setBackgroundColor(colorUnfavBg);
                            } else {
                                Toast.makeText(SpotShopDetailsActivity.this, "取关失败", Toast.LENGTH_LONG).show();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            Toast.makeText(SpotShopDetailsActivity.this, "取关失败", Toast.LENGTH_LONG).show();
                        }
                    }
                });
            } else {
                HttpUtils.sepRequest("ebp_attendList", params, new HttpUtils.SepCallback() {
                    @Override
                    public void callback(String response) {
                        try {
                            JSONObject json = new JSONObject(response);
                            if ("success".equals(json.optString("result"))) {
                                attention = true;
                                favBtnIcon.setImageResource(R.mipmap.faved);
                                favBtnText.setText("已关注");
                                favBtnText.setTextColor(colorFaved);
                                favBtnLine.setBackgroundColor(colorFaved);
                            } else {
                                Toast.makeText(SpotShopDetailsActivity.this, "关注失败", Toast.LENGTH_LONG).show();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            Toast.makeText(SpotShopDetailsActivity.this, "关注失败", Toast.LENGTH_LONG).show();
                        }
                    }
                });
            }
        }
    }
    /**
     * Stays null until the detail response arrives, so viewMore before then opens nothing.
     */
    private String contractId = null;

    @Event(R.id.viewMore)
    private void viewMore(View v) {
        // For contractId "C1", the path is BASE_PATH + "/ceg_pic/file/contract/prospectus/C1.pdf".
        // The local bundle shadows the field, so the buy data is not sent to the PDF viewer.
        if (CheckUtils.isNotEmpty(contractId)) {
            String url = HttpUtils.BASE_PATH + "/ceg_pic/file/contract/prospectus/" + contractId + ".pdf";
            Bundle bundle = new Bundle();
            bundle.putString("path", url);
            gotoActivity(PdfViewActivity.class, bundle);
        }
    }
}

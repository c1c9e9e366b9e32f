/*
 * Order form for one spot listing: onCreate fills the read-only labels from the JSON passed as the
 * data extra, then asks ebp_getListBargainingInfo for a contact name and phone. Until that reply
 * arrives the loading flag keeps the buy button inert. Buy sends quantity, price and remark with
 * those contacts to ebp_addBargaining, shows the server message and closes; close only finishes.
 */
package com.evberix.liangdawang.activity.spotshop;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.evberix.liangdawang.R;
import com.evberix.liangdawang.activity.base.BaseActivity;
import com.evberix.liangdawang.util.HttpJSONObjectCallback;
import com.evberix.liangdawang.util.HttpUtils;
import com.evberix.liangdawang.util.UserUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

@ContentView(R.layout.activity_spot_shop_buy)
public class SpotShopBuyActivity extends BaseActivity {

    @ViewInject(R.id.varietyId)
    TextView varietyId;

    @ViewInject(R.id.interName)
    TextView interName;

    @ViewInject(R.id.goodsYear)
    TextView goodsYear;

    @ViewInject(R.id.custName)
    TextView custName;

    @ViewInject(R.id.listPrice)
    TextView listPrice;

    @ViewInject(R.id.priceType)
    TextView priceType;

    @ViewInject(R.id.saleQuantity)
    TextView saleQuantity;

    @ViewInject(R.id.noSaleQuantity)
    TextView noSaleQuantity;

    @ViewInject(R.id.num)
    EditText num;

    @ViewInject(R.id.price)
    EditText price;

    @ViewInject(R.id.remark)
    EditText remark;

    String listNo;

    /**
     * Starts true and is cleared only in the info callback; while it is true, taps on buy are
     * ignored.
     */
    boolean loading = true;

    /**
     * Filled from the info reply; optString yields an empty string for a missing key, so these can
     * still be empty when sent.
     */
    String listCustName = "";
    String contactTel = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        x.view().inject(this);

        try {
            // A missing extra, malformed JSON or an absent nested object all end in the catch
            // below.
            JSONObject product = new JSONObject(getIntent().getExtras().getString("data"));

            // optJSONObject gives null when listDetailBO is missing, so the optString call throws
            // and the screen closes with the failure toast.
            this.varietyId.setText(product.optJSONObject("listDetailBO").optString("varietyId"));
            this.interName.setText(product.optJSONObject("listDetailBO").optString("interName"));
            this.goodsYear.setText(product.optJSONObject("listDetailBO").optString("goodsYear"));
            this.custName.setText(product.optJSONObject("custInfo").optString("custName"));

            // The price text is shown as received with ¥ in front; a missing price leaves only the
            // symbol.
            this.listPrice.setText("¥" + product.optJSONObject("listDetailBO").optString("listPrice"));
            this.priceType.setText(product.optJSONObject("listDetailBO").optString("priceType"));
            this.saleQuantity.setText(product.optJSONObject("listDetailBO").optString("saleQuantity"));
            this.noSaleQuantity.setText(product.optJSONObject("listDetailBO").optString("noSaleQuantity"));

            this.listNo = getIntent().getExtras().getString("listNo");
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, "购买信息获取失败", Toast.LENGTH_LONG).show();
            this.finish();
            // finish does not end onCreate, so this return stops the info request from being sent
            // with a null listNo.
            return;
        }

        Map<String, String> params = new HashMap<>();
        params.put("staffNo", UserUtils.staffNo());
        params.put("listNo", this.listNo);
        params.put("tradeId", "-1");

        HttpUtils.request("ebp_getListBargainingInfo", params, new HttpJSONObjectCallback() {
            @Override
            public void doCallback(JSONObject res) {
                listCustName = res.optString("listCustName");
                contactTel = res.optString("contactTel");

                // Cleared only after both contact fields are stored, so buy never sends them
                // before this reply.
                loading = false;
            }
        });
    }

    @Event(R.id.buyBtn)
    private void buyBtnClick(View view) {
        if (loading) {
            return;
        }

        // Only empty fields are rejected; any other text, spaces included, goes to the server
        // unchecked, and remark may be empty.
        if ("".equals(num.getText().toString()) || "".equals(price.getText().toString())) {
            Toast.makeText(SpotShopBuyActivity.this, "请填写应单量和期望价格", Toast.LENGTH_LONG).show();
            return;
        }

        Map<String, String> params = new HashMap<>();
        params.put("listNo", listNo);
        params.put("tradeId", "-1");
        params.put("volume", num.getText().toString());
        params.put("univalent", price.getText().toString());
        params.put("remark", remark.getText().toString());
        // Contact name and phone come from the info reply, not from user input.
        params.put("inquiryContacts", listCustName);
        params.put("inquiryTel", contactTel);
        params.put("staffNo", UserUtils.staffNo());

        // sepRequest delivers a string, which is parsed here as JSON.
        HttpUtils.sepRequest("ebp_addBargaining", params, new HttpUtils.SepCallback() {
            @Override
            public void callback(String res) {
                try {
                    JSONObject data = new JSONObject(res);
                    // The server message is shown whether the bargain succeeded or not; no status
                    // field is checked.
                    Toast.makeText(SpotShopBuyActivity.this, data.optString("message"), Toast.LENGTH_LONG).show();
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(SpotShopBuyActivity.this, "系统错误", Toast.LENGTH_LONG).show();
                }

                // Runs after either toast, so the screen closes even when the response could not
                // be parsed.
                SpotShopBuyActivity.this.finish();
            }
        });
    }

    @Event(R.id.closeBtn)
    private void closeBtnClick(View view) {
        this.finish();
    }

}

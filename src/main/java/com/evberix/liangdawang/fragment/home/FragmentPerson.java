/*
 * Shows the personal page: a header for either a logged-in or a logged-out user, plus three
 * read-only account figures that the eye button can mask or reveal. Each onResume rebuilds the
 * page from the stored user info. initCtrl locks the figure fields, and initFrame picks the header
 * and sets the unlogin flag. Only when that flag is false does initDataInfo fetch the figures for
 * the customer number. The unlogin and openEyes flags are shared by these steps and the eye
 * button, and onResume leaves the figures masked with openEyes false.
 */
package com.evberix.liangdawang.fragment.home;

import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evberix.liangdawang.R;
import com.evberix.liangdawang.activity.login.LoginActivity;
import com.evberix.liangdawang.activity.person.SettingActivity;
import com.evberix.liangdawang.fragment.BaseFragment;
import com.evberix.liangdawang.util.HttpUtils;
import com.evberix.liangdawang.util.LocalStorage;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.activity_person)
public class FragmentPerson extends BaseFragment {

    @ViewInject(R.id.user_name)
    TextView username;

    @ViewInject(R.id.user_role_name)
    TextView userrolename;

    @ViewInject(R.id.user_dept)
    TextView userdept;

    @ViewInject(R.id.acount_amount_1)
    EditText accountAmount1;

    @ViewInject(R.id.acount_amount_2)
    EditText accountAmount2;

    @ViewInject(R.id.acount_amount_3)
    EditText accountAmount3;

    @ViewInject(R.id.login_header)
    RelativeLayout loginHeader;

    @ViewInject(R.id.unlogin_header)
    RelativeLayout unloginHeader;

    @ViewInject(R.id.showhideinfo)
    ImageView showhideinfo;

    /**
     * True while the figures are shown as plain text; flipped by each eye click made while logged
     * in.
     */
    boolean openEyes;

    /**
     * Set by initFrame on every resume; while true the eye button can only mask the figures and no
     * figures are fetched.
     */
    boolean unlogin;

    @Event(R.id.setting_btn)
    private void onSettingBtnClick(View view) {
        gotoActivity(SettingActivity.class);
    }
    @Event(R.id.person_setting_btn)
    private void onPersonSettingBtnClick(View view) { gotoActivity(SettingActivity.class);
    }
    @Event(R.id.login_btn)
    private void loginBtnClick(View view) { gotoActivity(LoginActivity.class);
    }

    /**
     * Starts masked and logged out, so the eye button cannot reveal anything before the first
     * onResume has read the stored user info.
     */
    public FragmentPerson() {
        openEyes = false;
        unlogin = true;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Logged out, every click masks and returns without touching openEyes. Logged in, it toggles:
     * with openEyes false it shows eyes_open and visible-password text, with openEyes true it
     * masks again, then flips the flag so the next click does the opposite. onResume also calls it
     * with a null view, which the method never reads.
     */
    @Event(R.id.showhideinfo)
    private void showindeinfoAction(View view) {
        if (unlogin) {
            showhideinfo.setImageResource(R.mipmap.eyes_close);
            accountAmount1.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            accountAmount2.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            accountAmount3.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            return;
        }

        if (openEyes) {
            showhideinfo.setImageResource(R.mipmap.eyes_close);
            accountAmount1.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            accountAmount2.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            accountAmount3.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

        } else {
            showhideinfo.setImageResource(R.mipmap.eyes_open);
            accountAmount1.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
            accountAmount2.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
            accountAmount3.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        }
        openEyes = !openEyes;
    }

    /**
     * Order matters: initFrame must set unlogin before it is tested here and before the eye action
     * runs.
     */
    @Override
    public void onResume() {
        super.onResume();
        initCtrl();
        initFrame();
        Log.d("=======", "onResume: ");
        if (!unlogin) {
            Log.d("=======", "onResume: unlogin");
            initDataInfo();
        }
        Log.d("=======", "onResume: 1");
        // Forcing openEyes to true makes the call below take its masking branch. Logged in, that
        // call flips the flag to false; logged out, it returns early. The reset after it leaves
        // openEyes false either way.
        openEyes = true;
        Log.d("=======", "onResume: 2");
        showindeinfoAction(null);
        Log.d("=======", "onResume: 3");
        openEyes = false;
        Log.d("=======", "onResume: 4");
    }

    /**
     * Turns the three EditTexts into display-only fields with no focus and no key listener, so the
     * user cannot type into them; setInputType in the eye action only switches masking.
     */
    private void initCtrl() {
        accountAmount1.setEnabled(false);
        accountAmount1.setFocusable(false);
        accountAmount1.setKeyListener(null);
        accountAmount2.setEnabled(false);
        accountAmount2.setFocusable(false);
        accountAmount2.setKeyListener(null);
        accountAmount3.setEnabled(false);
        accountAmount3.setFocusable(false);
        accountAmount3.setKeyListener(null);
    }

    /**
     * Any JSONException falls into the catch and shows the logged-out header. That includes a
     * missing staff, userName or roleName in an otherwise present record, so unlogin only becomes
     * false once every required field has been read. A missing custInfo or custName is allowed and
     * just blanks the department.
     */
    private void initFrame() {
        JSONObject userinfo = LocalStorage.getUserinfo();
        try {
            // An empty loginId counts as logged out, the same as having no stored user info.
            if (userinfo == null || "".equals(userinfo.getJSONObject("loginResultBO").getString("loginId"))) {
                unlogin = true;
                unloginHeader.setVisibility(View.VISIBLE);
                loginHeader.setVisibility(View.GONE);
            } else {
                unloginHeader.setVisibility(View.GONE);
                loginHeader.setVisibility(View.VISIBLE);

                username.setText(userinfo.getJSONObject("loginResultBO").getJSONObject("staff").getString("userName"));
                userrolename.setText(userinfo.getString("roleName"));

                if (userinfo.getJSONObject("loginResultBO").has("custInfo")
                        && userinfo.getJSONObject("loginResultBO").getJSONObject("custInfo").has("custName"))
                    userdept.setText(userinfo.getJSONObject("loginResultBO").getJSONObject("custInfo").getString("custName"));
                else
                    userdept.setText("");

                unlogin = false;
            }

        } catch (JSONException e) {
            unlogin = true;
            unloginHeader.setVisibility(View.VISIBLE);
            loginHeader.setVisibility(View.GONE);
        }
    }

    /**
     * Called only when initFrame has set unlogin false, so userinfo is non-null and has
     * loginResultBO here. The figures arrive later through the ebp_selectMyMerchantAccountInfo
     * callback. For example, under HALF_UP a balance of "1234.5" is shown as "1234.50" and "0.125"
     * as "0.13".
     */
    private void initDataInfo() {
        JSONObject userinfo = LocalStorage.getUserinfo();
        // Reset first so a previous account's figures never linger. They stay "0" if there is no
        // custNo or a field is absent from the response; each is rounded to two decimals.
        accountAmount1.setText("0");
        accountAmount2.setText("0");
        accountAmount3.setText("0");

        try {
            // Without a custNo no request is sent, and the three figures keep the "0" set above.
            if (userinfo.getJSONObject("loginResultBO").has("custInfo")
                    && userinfo.getJSONObject("loginResultBO").getJSONObject("custInfo").has("custNo")) {
                Map<String, String> params = new HashMap<>();
                params.put("custNo", userinfo.getJSONObject("loginResultBO").getJSONObject("custInfo").getString("custNo"));
                HttpUtils.sepRequest("ebp_selectMyMerchantAccountInfo",
                        params,
                        new HttpUtils.SepCallback() {
                            @Override
                            public void callback(String result) {

                                try {
                                    JSONObject jo = new JSONObject(result);
                                    if(jo.has("balance"))
                                        accountAmount1.setText(new BigDecimal(jo.getString("balance")).setScale(2, RoundingMode.HALF_UP).toPlainString());
                                    if(jo.has("frozenBalance"))
                                        accountAmount2.setText(new BigDecimal(jo.getString("frozenBalance")).setScale(2, RoundingMode.HALF_UP).toPlainString());
                                    if(jo.has("availableBalance"))
                                        accountAmount3.setText(new BigDecimal(jo.getString("availableBalance")).setScale(2, RoundingMode.HALF_UP).toPlainString());
                                } catch (JSONException | NumberFormatException e) {
                                    // An answer or figure that cannot be read leaves the figures
                                    // blank rather than showing zero as if the account were empty.
                                    e.printStackTrace();
                                    accountAmount1.setText("");
                                    accountAmount2.setText("");
                                    accountAmount3.setText("");
                                }
                            }
                        });
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}

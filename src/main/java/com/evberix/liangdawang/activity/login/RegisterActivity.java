/*
 * Registration screen where the account field also serves as the phone number. A shared
 * TextWatcher drives the three clear icons and the register button's tint. The send-code button
 * checks the number with CheckUtils and requests a code. It then runs a countdown of the length
 * the server returns, and the `sending` flag blocks repeats while a request or a countdown is
 * running. Register posts account, password, phone and code, then shows a toast and closes.
 */
package com.evberix.liangdawang.activity.login;

import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evberix.liangdawang.R;
import com.evberix.liangdawang.activity.base.BaseActivity;
import com.evberix.liangdawang.util.CheckUtils;
import com.evberix.liangdawang.util.HttpJSONObjectCallback;
import com.evberix.liangdawang.util.HttpUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

@ContentView(R.layout.activity_register)
public class RegisterActivity extends BaseActivity {
    @ViewInject(R.id.account)
    EditText account;
    @ViewInject(R.id.password)
    EditText password;
    @ViewInject(R.id.verify)
    EditText verify;
    @ViewInject(R.id.clear_account)
    ImageView clearAccount;
    @ViewInject(R.id.clear_password)
    ImageView clearPassword;
    @ViewInject(R.id.clear_verify)
    ImageView clearVerify;
    @ViewInject(R.id.showhidepassword)
    ImageView showhidepassword;
    @ViewInject(R.id.send_verify)
    TextView sendVerify;
    @ViewInject(R.id.reg_btn)
    RelativeLayout regBtn;

    @Event(R.id.showhidepassword)
    private void showhidepasswordClick(View view){

        // As on the login screen, anything other than the exact visible-password type counts as
        // hidden, so the first tap shows the password.
        if (password.getInputType() == (InputType.TYPE_CLASS_TEXT| InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD)){
            showhidepassword.setImageResource(R.mipmap.login_eyes_close);
            password.setInputType(InputType.TYPE_CLASS_TEXT |InputType.TYPE_TEXT_VARIATION_PASSWORD);
        }else {
            showhidepassword.setImageResource(R.mipmap.login_eyes);
            password.setInputType(InputType.TYPE_CLASS_TEXT| InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        }
    }
    @Event(R.id.clear_account)
    private void clearAccountClick(View view){
        account.setText("");
    }
    @Event(R.id.clear_password)
    private void clearPasswordClick(View view){
        password.setText("");
    }

    @Event(R.id.clear_verify)
    private void clearVerifyClick(View view){
        verify.setText("");
    }

    /**
     * Recomputes every clear icon and the button tint from all three fields, whichever one
     * changed.
     */
    TextWatcher tw = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            if (account.getText().length()>0){
                clearAccount.setVisibility(View.VISIBLE);
            }else {
                clearAccount.setVisibility(View.INVISIBLE);
            }

            if (password.getText().length()>0){
                clearPassword.setVisibility(View.VISIBLE);
            }else {
                clearPassword.setVisibility(View.INVISIBLE);
            }

            if (verify.getText().length()>0){
                clearVerify.setVisibility(View.VISIBLE);
            }else {
                clearVerify.setVisibility(View.INVISIBLE);
            }

            // The tint shows only when all three fields are filled; the click handler checks the
            // same condition again for itself.
            if (account.getText().length()>0&&password.getText().length()>0&&verify.getText().length()>0){
                regBtn.setBackgroundResource(R.drawable.login_login_btn_inputed);
            }else {
                regBtn.setBackgroundResource(R.drawable.login_login_btn_uninput);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        x.view().inject(this);

        clearAccount.setVisibility(View.INVISIBLE);
        clearPassword.setVisibility(View.INVISIBLE);
        clearVerify.setVisibility(View.INVISIBLE);

        account.addTextChangedListener(tw);
        password.addTextChangedListener(tw);
        verify.addTextChangedListener(tw);
    }

    @Event(R.id.close)
    private void closeAction(View view){
        finish();
    }

    @Event(R.id.reg_btn)
    private void regBtnClick(View view){
        // Same three-field condition as the watcher. If any field is empty, a toast asks for
        // complete input and nothing is sent.
        if (account.getText().length()>0&&password.getText().length()>0&&verify.getText().length()>0){
            Map<String,String> params = new HashMap<>();
            params.put("userId",account.getText().toString());
            params.put("password",password.getText().toString());
            // The account text is sent both as userId and as telNo, since the account is the phone
            // number.
            params.put("telNo",account.getText().toString());
            params.put("phoneCheckCode",verify.getText().toString());
            HttpUtils.request("portal_newStaffCommit", params, new HttpJSONObjectCallback() {
                @Override
                public void doCallback(JSONObject jsonObject) {
                    Log.d("========", "doCallback: "+jsonObject);
                    Toast.makeText(RegisterActivity.this,"注册成功",Toast.LENGTH_LONG).show();
                    finish();
                }
            });
        }else {
            Toast.makeText(RegisterActivity.this,"请录入完整信息",Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Blocks a new code request from the moment one is sent until the countdown ends. It is
     * cleared in `onFinish`, or when the request fails.
     */
    boolean sending = false;

    /**
     * The running countdown, cancelled in onDestroy so that it stops with this screen.
     */
    CountDownTimer countDownTimer;
    @Event(R.id.send_verify)
    private void sendVerifyAction(View view){
        // Drops taps while a request is in flight or a countdown is running.
        if (sending){
            return;
        }
        String summitPhone = account.getText().toString();
        // An invalid number only shows a toast; no request is made and the flag stays clear.
        if(CheckUtils.isChinaPhoneLegal(summitPhone)){
            Map<String,String> params= new HashMap<>();
            params.put("phoneNumber",summitPhone);
            // Set before the request starts, so a second tap before the response arrives is
            // ignored.
            sending = true;
            HttpUtils.request("phone_check_code", params, new HttpJSONObjectCallback() {
                @Override
                public void callback(int code, String msg, JSONObject data) {
                    // Cleared so that a failed request can be sent again; doCallback sets it
                    // once more for the countdown.
                    sending = false;
                    super.callback(code, msg, data);
                }

                @Override
                public void doCallback(JSONObject jsonObject) {
                    Log.d("==========", "doCallback: "+jsonObject);
                    // A missing or non-integer "phoneCheckCodeTimeOut" falls back to 60 seconds.
                    // For example, 90 gives a 90000 ms timer that ticks each second, and the label
                    // counts down from about 90 to 1.
                    int second = 0;
                    try {
                        second = jsonObject.getInt("phoneCheckCodeTimeOut");
                    } catch (JSONException e) {
                        second = 60;
                        e.printStackTrace();
                    }
                    //按返回的超时秒数倒计时，缺省60秒
                    countDownTimer = new CountDownTimer(second*1000, 1000) {
                        public void onTick(long millisUntilFinished) {
                            sendVerify.setText("重新发送（"+millisUntilFinished / 1000+"）");
                            // The label stays grey while counting; onFinish restores the orange
                            // colour and the original text.
                            sendVerify.setTextColor(Color.argb(255,153,153,153));
                        }
                        public void onFinish() {
                            sendVerify.setText("发送验证码");
                            sendVerify.setTextColor(Color.argb(255,255,128,0));
                            sending = false;
                        }
                    }.start();
                    // Sets the flag again, since the overridden callback cleared it before this
                    // method ran.
                    sending = true;
                }
            });
        }else {
            Toast.makeText(RegisterActivity.this,"不是合法的手机号码",Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The timer is null when no code request has succeeded, so there is nothing to cancel.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
    }
}

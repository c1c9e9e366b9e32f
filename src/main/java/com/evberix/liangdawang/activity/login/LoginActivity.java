/*
 * Login screen that reads an account and a password. One TextWatcher on both fields keeps each
 * clear icon visible only while its field has text, and tints the login button once both are
 * filled. A tap on login posts both values to the "exg_login" request. Its callback passes the
 * response JSON to LocalStorage.saveUserinfo and closes the screen.
 */
package com.evberix.liangdawang.activity.login;

import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.evberix.liangdawang.R;
import com.evberix.liangdawang.activity.base.BaseActivity;
import com.evberix.liangdawang.util.HttpJSONObjectCallback;
import com.evberix.liangdawang.util.HttpUtils;
import com.evberix.liangdawang.util.LocalStorage;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

@ContentView(R.layout.activity_login)
public class LoginActivity extends BaseActivity {

    @ViewInject(R.id.account)
    EditText account;
    @ViewInject(R.id.password)
    EditText password;
    @ViewInject(R.id.clear_account)
    ImageView clearAccount;
    @ViewInject(R.id.clear_password)
    ImageView clearPassword;
    @ViewInject(R.id.showhidepassword)
    ImageView showhidepassword;
    @ViewInject(R.id.login_btn)
    RelativeLayout loginBtn;

    @Event(R.id.showhidepassword)
    private void showhidepasswordClick(View view){

        // Equality is tested against the exact visible-password flags. Any other input type,
        // including whatever the layout set first, counts as hidden, so the first tap reveals the
        // password and flips the eye icon.
        if (password.getInputType() == (InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD)){
            showhidepassword.setImageResource(R.mipmap.login_eyes_close);
            password.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
        }else {
            showhidepassword.setImageResource(R.mipmap.login_eyes);
            password.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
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

    /**
     * One watcher is shared by both fields. It ignores which field changed and recomputes all
     * three views from both fields' current text.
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

            // Only the background changes; the button stays clickable, and loginAction repeats the
            // emptiness check itself.
            if (account.getText().length()>0&&password.getText().length()>0){
                loginBtn.setBackgroundResource(R.drawable.login_login_btn_inputed);
            }else {
                loginBtn.setBackgroundResource(R.drawable.login_login_btn_uninput);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        x.view().inject(this);

        // Set here because the watcher runs only after a text change, not at creation.
        clearAccount.setVisibility(View.INVISIBLE);
        clearPassword.setVisibility(View.INVISIBLE);

        account.addTextChangedListener(tw);
        password.addTextChangedListener(tw);
    }

    @Event(R.id.close)
    private void closeAction(View view){
        finish();
    }

    @Event(R.id.reg_btn)
    private void regBtnClick(View view){
        gotoActivity(RegisterActivity.class);
    }

    @Event(R.id.login_btn)
    private void loginAction(View view){
        String userId = account.getText().toString();
        String pwd = password.getText().toString();
        // With either field empty the tap does nothing at all and shows no message. Text made only
        // of spaces counts as filled.
        if (!"".equals(userId)&&!"".equals(pwd)){
            Map<String,String> params = new HashMap<>();
            params.put("userId",userId);
            params.put("password",pwd);
            HttpUtils.request("exg_login", params, new HttpJSONObjectCallback() {
                @Override
                public void doCallback(JSONObject responseJson) {
                    // The whole response object is stored before the screen closes, so whatever
                    // screen comes back into view can read it.
                    LocalStorage.saveUserinfo(responseJson);
                    finish();
                }
            });
        }
    }
}

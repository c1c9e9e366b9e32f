/*
 * Shows the splash screen and makes sure six runtime permissions are held before moving on.
 * onCreate calls requireSomePermission: if every permission is already held, it starts a countdown
 * whose onFinish opens HomeActivity through replaceActivity. Otherwise EasyPermissions asks the
 * user. Once every permission is held, EasyPermissions calls requireSomePermission again, which
 * then starts the clock. If any permission is refused, a toast is shown and the screen closes.
 * onDestroy cancels the countdown, so leaving early never opens the home screen.
 */
package com.evberix.liangdawang.activity;

import android.Manifest;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.NonNull;
import android.widget.Toast;

import com.evberix.liangdawang.R;
import com.evberix.liangdawang.activity.base.BaseActivity;
import com.evberix.liangdawang.activity.home.HomeActivity;

import java.util.List;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

public class SplashActivity extends BaseActivity implements EasyPermissions.PermissionCallbacks{

    private static final int REQUEST_CODE_PERMISSIONS = 123;

    /**
     * Runs for 3200 ms and then fires onFinish once. The 1000 ms ticks are ignored, so this is
     * only a delay.
     */
    private CountDownTimer countDownTimer = new CountDownTimer(3200,1000) {
        @Override
        public void onTick(long l) {

        }
        @Override
        public void onFinish() {
            toMainActivity();
        }
    };

    private void toMainActivity(){
        replaceActivity(HomeActivity.class);
    }

    private void startClock(){
        countDownTimer.start();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_slash);
        requireSomePermission();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops a pending onFinish from opening HomeActivity after this screen is gone.
        if(countDownTimer != null){
            countDownTimer.cancel();
        }
    }

    /**
     * REQUEST_CODE_PERMISSIONS must match the request code passed to requestPermissions so
     * EasyPermissions can call this method again after a grant.
     */
    @AfterPermissionGranted(REQUEST_CODE_PERMISSIONS)
    private void requireSomePermission(){
        // All six must be held before the clock starts; holding only some of them still leads to a
        // request.
        String[] perms = {Manifest.permission.INTERNET, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.ACCESS_NETWORK_STATE
                ,Manifest.permission.ACCESS_WIFI_STATE,Manifest.permission.READ_PHONE_STATE};

        if(EasyPermissions.hasPermissions(this,perms)){
            startClock();
        }else {
            // Asks only for the permissions in perms and shows the rationale text if the user
            // refused before.
            EasyPermissions.requestPermissions(this,"使用本应用需要打开权限",REQUEST_CODE_PERMISSIONS,perms);
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Hands the result to EasyPermissions, which calls onPermissionsGranted or
        // onPermissionsDenied and runs the annotated method again.
        EasyPermissions.onRequestPermissionsResult(requestCode,permissions,grantResults,this);
    }

    @Override
    public void onPermissionsGranted(int i, List<String> list) {
        // The clock starts in requireSomePermission, which EasyPermissions runs again once every
        // permission is held; starting it here too would open the home screen twice.
    }

    @Override
    public void onPermissionsDenied(int i, List<String> list) {
        // Any refused permission ends the splash, so the app can't go on without the full set.
        Toast.makeText(this,"Permissions Denied!",Toast.LENGTH_LONG).show();

        finish();
    }
}

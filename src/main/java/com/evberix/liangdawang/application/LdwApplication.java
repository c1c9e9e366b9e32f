/*
 * Prepares the xUtils library when the app process starts: it installs a hostname verifier that
 * hands each check to the platform's default HttpsURLConnection verifier, then initialises the
 * library with this Application and sets its debug logging. It finally keeps itself in a static
 * field for global access.
 */
package com.evberix.liangdawang.application;

import android.app.Application;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import org.xutils.BuildConfig;
import org.xutils.x;

public class LdwApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();

        x.Ext.setDefaultHostnameVerifier(new HostnameVerifier() {
            @Override
            public boolean verify(String s, SSLSession sslSession) {
                return HttpsURLConnection.getDefaultHostnameVerifier().verify(s, sslSession);
            }
        });
        x.Ext.init(this);
        // BuildConfig here is imported from org.xutils, so the flag follows that library's build
        // and not the app's.
        x.Ext.setDebug(BuildConfig.DEBUG); // 是否输出debug日志



        instance = this;
    }



    /**
     * Stays null until onCreate runs, so getInstance returns null before then.
     */
    private static LdwApplication instance;
    public static LdwApplication getInstance()
    {
        return instance;
    }
}

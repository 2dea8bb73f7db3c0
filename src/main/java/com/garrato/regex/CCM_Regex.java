/*
 * Wraps SMS matching in one object: the constructor keeps the context, puts the package name and
 * secret in static fields shared by every instance, then builds a ConfigManager and refreshes it
 * when its last check is stale. CheckPhoneNumber and Value both delegate to SmsMatcher with that
 * context, and Value runs only while the configuration is valid.
 */
package com.garrato.regex;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.garrato.regex.config.ConfigManager;

/**
 * 短信正则解析匹配类。提供手机号和短信内容进行正则判断。
 */

public class CCM_Regex
{

    public static String ADWIN_API_KEY="YOUR_API_KEY";
    public static String ADWIN_API_SEC;
    public static String package_name;
    private Context context;
    private ConfigManager config;

    private SharedPreferences preferences;

    public CCM_Regex(Context context, String packageName, String apiSec)
    {
        this.ADWIN_API_SEC=apiSec;
        this.context=context;
        this.package_name=packageName;
        config=new ConfigManager(this.context);
        // The preferences must be read before the staleness check below; an absent lastCheckConfig
        // reads as 0, so the first construction always passes it.
        preferences=config.getPreferences();

        // refresh the configuration at most once a day
        if(System.currentTimeMillis() - preferences.getLong("lastCheckConfig", 0) > 86400000)
            config.refreshConfig();
    }

    public boolean CheckPhoneNumber(String phoneNumber)
    {
        // Null or empty numbers return false without calling SmsMatcher.
        return TextUtils.isEmpty(phoneNumber)?false:SmsMatcher.match(this.context, phoneNumber)!=null;
    }

    public String Value(String phoneNumber, String smsBody)
    {
        if(config.isConfigValid())
            return SmsMatcher.match(this.context, smsBody, phoneNumber, System.currentTimeMillis());
        else
            return "jsonString:{\"error_code\":1,\"error_message\":\"sourKey error!\"}";
    }
}

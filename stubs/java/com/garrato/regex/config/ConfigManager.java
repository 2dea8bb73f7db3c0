/*
 * Stand-in for com.garrato.regex.config.ConfigManager of the bundled SMS-parsing library: its licence
 * (API-key) check, which asks the library maker's server whether the key may parse messages. That
 * server is not here, so the check always refuses: isConfigValid() is false whatever the key or date,
 * and CCM_Regex.Value answers its own error. refreshConfig records when it checked ("lastCheckConfig",
 * which CCM_Regex reads to check at most once a day). Only the members CCM_Regex calls.
 */
package com.garrato.regex.config;

import android.content.Context;
import android.content.SharedPreferences;

public class ConfigManager {
    private final SharedPreferences preferences;

    public ConfigManager(Context context) {
        preferences = context.getSharedPreferences("garrato_regex_config", Context.MODE_PRIVATE);
    }

    public SharedPreferences getPreferences() {
        return preferences;
    }

    public boolean isConfigValid() {
        return false;
    }

    public void refreshConfig() {
        preferences.edit().putLong("lastCheckConfig", System.currentTimeMillis()).commit();
    }
}

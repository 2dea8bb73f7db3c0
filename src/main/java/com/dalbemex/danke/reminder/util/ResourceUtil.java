/*
 * Converts resource names to ids and ids back to names within the app's own package.
 */
package com.dalbemex.danke.reminder.util;

import android.content.Context;
import android.content.res.Resources;

public class ResourceUtil {

    public enum ResourceType {
        drawable
    }

    /**
     * Return the resource Id by the name and type
     */
    public static int getResourceIdByNameAndType(Context context, String name, ResourceType type) {
        // A null or empty name returns 0 without a lookup, the same value getIdentifier gives when
        // nothing matches.
        if (!StringUtil.isNotNullOrEmpty(name)) {
            return 0;
        }
        return context.getResources().getIdentifier(name, type.name(), context.getPackageName());
    }

    /**
     * Returns the entry name of resId, or an empty string if the lookup throws.
     */
    public static String getResourceName(Context cxt, int resId)
    {
        String resName="";
        try {
            Resources res = cxt.getResources();
            resName = res.getResourceEntryName(resId);
        }catch (Throwable e){
            e.printStackTrace();
        }

        return resName;
	}
}

/*
 * Looks up string resources in a chosen language through MainActivity's context, and forwards
 * display-name lookups.
 */
package net.quanebex.lnwmobile.common;

import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

import net.quanebex.lnwmobile.MainActivity;
import net.quanebex.lnwmobile.ozframework.common.OZFUtils;

public class LangUtil {

    /**
     * The string resource in the language of an app language code ("zt" is Traditional Chinese).
     */
    public static String getStringOfLanguageCode(int resId, String languageCode) {
        // Only "zt" is special-cased; any other code, such as "ko", goes straight to the Locale
        // constructor.
        Locale locale = "zt".equals(languageCode) ? Locale.TRADITIONAL_CHINESE : new Locale(languageCode);
        // This is a copy of the current configuration, so setLocale leaves the running app's
        // language untouched.
        Configuration configuration = new Configuration(MainActivity.mContext.getResources().getConfiguration());
        configuration.setLocale(locale);
        Resources resources = MainActivity.mContext.createConfigurationContext(configuration).getResources();
        return resources.getString(resId);
    }

    public static String getNameByLanguageCode(String code) {
        return OZFUtils.getNameByLanguageCode(code);
    }
}

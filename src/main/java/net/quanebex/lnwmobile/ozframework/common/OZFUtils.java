/*
 * Static helpers for parsing server dates, hashing, comparing version strings, resolving the
 * device language and language names, and building an HTML link. Several of them read app-wide
 * state. The date format uses the server time zone from Global, and the language helpers read
 * resources through the application instance or MainActivity's context.
 */
package net.quanebex.lnwmobile.ozframework.common;

import android.content.res.Configuration;
import android.content.res.Resources;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import net.quanebex.lnwmobile.MainActivity;
import net.quanebex.lnwmobile.R;
import net.quanebex.lnwmobile.common.Global;
import net.quanebex.lnwmobile.lnwmobileApplication;

public class OZFUtils {
    /**
     * One shared format whose zone is set to the server time zone in the static block, so database
     * strings are read as server-local times.
     */
    private static final SimpleDateFormat mDBDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

    static {
        mDBDateFormat.setTimeZone(Global.SERVER_TIMEZONE);

    }

    public static SimpleDateFormat getDBDateFormat() {
        return mDBDateFormat;
    }

    /**
     * Returns null when the string does not parse.
     */
    public static Date getDateByDBResult(String strDate) {
        Date date = null;
        try {
            date = getDBDateFormat().parse(strDate);
        } catch (ParseException e) {
        }
        return date;
    }

    public static Date getDateByServerTimestamp(String timestamp) {
        Date date;
        try {
            // The server sends seconds, and appending three zeros makes milliseconds, so "12"
            // becomes 12000 ms. Null or non-numeric input gives null, since null becomes the text
            // null000, which does not parse.
            Long tsLong = Long.parseLong(timestamp+"000");
            date = new Date(tsLong);
        } catch (Exception e) {
            e.printStackTrace();
            date = null;
        }
        return date;
    }

    public static String getMD5HashOfString(String password) {
        try {
            // Create MD5 Hash
            MessageDigest digest = MessageDigest.getInstance("MD5");
            // getBytes() uses the platform default charset, so the digest of non-ASCII input
            // depends on it.
            digest.update(password.getBytes());
            byte messageDigest[] = digest.digest();

            // Create Hex String
            StringBuffer hexString = new StringBuffer();
            for (int i=0; i<messageDigest.length; i++)
                hexString.append(Integer.toString((0xFF & messageDigest[i]) + 256, 16).substring(1));
            return hexString.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        // Reached only when MD5 is unavailable.
        return null;
    }

    /**
     * Encodes major.minor as major*100 + minor: "2.5" gives 205, "3" gives 300, and "1.2.3" gives
     * 102 since later parts are ignored. An empty string splits to one empty part, fails to parse
     * and yields 0, as does any non-numeric part.
     */
    public static int getIntegerValueFromVersionString(String version) {
        String[] components = version.split("\\.");
        int length = components.length;
        if(length == 0) return 0;

        try {
            if(components.length == 1) {
                return 100 * Integer.parseInt(components[0]);
            } else {
                return 100 * Integer.parseInt(components[0]) + Integer.parseInt(components[1]);
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return 0;
    }

    public static String getSystemLanguage() {
        Resources resources = lnwmobileApplication.getInstance().getResources();
        Configuration configuration = resources.getConfiguration();
        Locale locale = configuration.locale;

        String systemLanguage = locale.getLanguage().toLowerCase();
        // Traditional Chinese for Taiwan is mapped to zt; other Chinese locales and all other
        // languages keep the plain lowercase code.
        if(systemLanguage.equals("zh")) {
            String domain = locale.getCountry();
            if("TW".equals(domain)) {
                systemLanguage = "zt";
            }
        }
        return systemLanguage;
    }


    /**
     * A null bound is open-ended. Both bounds count as inclusive, so a from equal to now passes.
     */
    public static boolean isTodayDateBetweenFromDateToDate(Date from, Date to) {
        Date today = new Date();
        if(from != null && from.after(today)) return false;
        return to == null || !to.before(today);

    }

    public static String getNameByLanguageCode(String code) {
        if(code != null && !code.isEmpty()) {
            String inputCode = code.trim();

            String[] languageValues = MainActivity.mContext.getResources().getStringArray(R.array.language_value);
            for(String languageCode : languageValues) {
                if(languageCode.equals(inputCode)) {
                    Resources res = MainActivity.mContext.getResources();
                    String[] names = res.getStringArray(R.array.language_label);
                    // Labels are looked up by the code's index in language_value, so the two
                    // arrays must list entries in the same order.
                    return names[Arrays.asList(languageValues).indexOf(languageCode)];
                }
            }
            // Unknown codes come back trimmed; null or empty input gives an empty string.
            return inputCode;
        }
        return "";
    }

    public static String convertLinkTag(String link) {
        if(link != null && !link.isEmpty()) {
            // Escape quotes so the link cannot break out of the href attribute
            String escaped = link.replace("\"", "&quot;");
            // The escaped text is used for both the href and the visible link text.
            return "<a href=\"" + escaped + "\">" + escaped + "</a>";
        }
        return "";
    }
}

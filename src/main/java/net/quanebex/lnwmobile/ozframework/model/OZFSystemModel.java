/*
 * Supplies device, OS, app and locale facts from Android APIs, keeps the push token and push
 * service in memory, and validates phone numbers and email addresses with regular expressions.
 * Most lookups use the application context taken at class load, but the country code and dial code
 * lookups go through MainActivity.mContext. The push settings live only in the fields of whichever
 * instance is used, so callers should share sharedInstance.
 */
package net.quanebex.lnwmobile.ozframework.model;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.util.regex.Pattern;

import net.quanebex.lnwmobile.MainActivity;
import net.quanebex.lnwmobile.R;
import net.quanebex.lnwmobile.lnwmobileApplication;
import net.quanebex.lnwmobile.ozframework.common.OZFUtils;

public class OZFSystemModel {
    /**
     * Taken once from the application instance when the class loads.
     */
    private static final Context mContext = lnwmobileApplication.getInstance();

    private static OZFSystemModel ourInstance = new OZFSystemModel();

    public static OZFSystemModel sharedInstance()
    {
        return ourInstance;
    }

    private String mPushToken;
    private String mPushService;
    private boolean mIsEnableLocation = false;

    /**
     * The constructor is public, so instances other than sharedInstance can exist; the push
     * service starts as "A".
     */
    public OZFSystemModel () {
        mPushService = "A";
    }

    public String getSystemOSName()
    {
        return "Android";
    }

    public String getApplicationName()
    {
        return mContext.getString(R.string.app_name);
    }

    public String getBundleName()
    {
        return mContext.getPackageName();
    }

    /**
     * Falls back to "0" when the package lookup throws NameNotFoundException.
     */
    public String getApplicationVersion()
    {
        String version = "0";

        try
        {
            PackageInfo info = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
            version = info.versionName;
        }
        catch (PackageManager.NameNotFoundException e) {e.printStackTrace();}

        return version;
    }

    public String getSystemOSVersion()
    {
        return Build.VERSION.RELEASE;
    }

    public String getDeviceName()
    {
        return Build.MODEL;
    }

    public String getDeviceIdentify()
    {
        return Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public String getSystemLanguageCode()
	{
        return OZFUtils.getSystemLanguage();
	}

    public String getPushToken()
    {
        return mPushToken;
    }

    public String getSystemCountryCode()
	{
		// getISO3Country gives a three-letter code, for example "USA" for a United States locale.
		return MainActivity.mContext.getResources().getConfiguration().locale.getISO3Country();
	}

    /**
     * Uppercases the SIM country ISO (for example "us" becomes "US") and returns the dial code of
     * the first country_code entry whose second field matches, or "" when none matches.
     */
    public String getSystemCountryDialCode()
    {
        String CountryZipCode = "";

        String CountryID = "";
        TelephonyManager manager = (TelephonyManager)MainActivity.mContext.getSystemService(Context.TELEPHONY_SERVICE);
        CountryID= manager.getSimCountryIso().toUpperCase();
        String[] rl = MainActivity.mContext.getResources().getStringArray(R.array.country_code);
        for(int i=0;i<rl.length;i++)
        {
            String[] g = rl[i].split("\\|\\|"); // entries are "dialCode||countryIso"
            String x = g[1].trim();
            if(x.equals(CountryID.trim()))
            {
                CountryZipCode = g[0];
                break;
            }
        }
        return CountryZipCode;
    }

    public boolean isEnableLocation()
    {
        return mIsEnableLocation;
    }

    /**
     * The length limit of 20 applies before hyphens are removed; afterwards the number must be "+"
     * followed by up to 14 digits, with a bare "+" rejected earlier; for example, "+82-10-1234"
     * becomes "+82101234" and passes.
     */
    public boolean isRightPhoneNumber(String phoneNumber)
    {
        if (phoneNumber == null || phoneNumber.isEmpty()) return false;
        if (phoneNumber.replaceAll("-", "").equals("+")) return false;
        if (phoneNumber.length() > 20) return false;
        return Pattern.matches("^\\+[0-9]{0,14}$", phoneNumber.replaceAll("-", ""));
    }

    public boolean isValidEmail(String email)
    {
        if (email == null || email.isEmpty()) return false;
        if (email.length() > 40) return false;
        return Pattern.matches("^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$", email.replaceAll("-", ""));
    }

    public  void setPushToken(String token)
    {
        mPushToken = token;
    }

    public  void setPushService(String service)
    {
        mPushService = service;
    }

    public String getPushService()
    {
        return mPushService;
    }
}

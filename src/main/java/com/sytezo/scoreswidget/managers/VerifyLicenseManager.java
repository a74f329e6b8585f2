/*
 * Registers this device with the scores widget server and caches the outcome in the factory's
 * persistent data and preferences. verifyOnScoresWidgetServer skips the request while a stored
 * verification is under 72 hours old and a Firebase token is stored, unless recheckServer is set.
 * Otherwise it fetches a Firebase Messaging token and posts the Android ID, version code, Build
 * fields, update interval and token. It then parses the XML reply, stores any install ID and a
 * changed token, and marks the server verified. Exceptions raised inside the request block are
 * logged to file rather than thrown.
 */
package com.sytezo.scoreswidget.managers;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import com.sytezo.frameworks.utilities.DateTimeUtil;
import com.sytezo.frameworks.utilities.StringUtil;
import com.sytezo.frameworks.utilities.WebUtil;
import com.sytezo.scoreswidget.IScoresFactory;
import com.sytezo.scoreswidget.R;
import com.sytezo.scoreswidget.model.VerifyLicenseResponse;
import com.sytezo.scoreswidget.xml.VerifyLicenseResponseXMLHandler;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;

import java.net.HttpURLConnection;
import java.util.Date;
import java.util.HashMap;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class VerifyLicenseManager {

    public static final String TAG = VerifyLicenseManager.class.getName();

    /**
     * Source of the preferences manager, persistent data, log manager and server URL. Every method
     * reads or writes its state through it, and this class keeps no state of its own.
     */
    final IScoresFactory factory;

    public VerifyLicenseManager(IScoresFactory factory) {
        this.factory = factory;
    }

    public void verifyOnScoresWidgetServer(Context context, boolean recheckServer) {

        String firebaseToken = factory.getPreferencesManager().getFirebaseToken(context);

        // An empty stored token defeats the skip, so a device that never got a token retries on
        // every call even while verification is still fresh.
        if (!recheckServer && getIsServerVerified(context) && !firebaseToken.isEmpty()) {
            return;
        }

        try {

            // GetFirebaseToken yields an empty string on failure, and that empty value is still
            // posted as FirebaseToken.
            String newFirebaseToken = GetFirebaseToken(context);

            String androidID = Settings.Secure.getString(
                    context.getContentResolver(), Settings.Secure.ANDROID_ID);

            // With no Android ID the device is marked verified without contacting the server, and
            // the new token is not saved in this branch.
            if (androidID == null) {
                setIsServerVerified(context, true);
                return;
            }

            HashMap<String, String> params = new HashMap<>();
            params.put("DeviceID", androidID);
            params.put("VersionCode", String.valueOf(getVersionCode(context)));
            params.put("BuildDevice", android.os.Build.DEVICE);
            params.put("BuildManufacturer", android.os.Build.MANUFACTURER);
            params.put("BuildModel", android.os.Build.MODEL);
            params.put("BuildProduct", android.os.Build.PRODUCT);
            params.put("BuildBrand", android.os.Build.BRAND);
            params.put("BuildVersionCodename", android.os.Build.VERSION.CODENAME);
            params.put("BuildVersionIncremental", android.os.Build.VERSION.INCREMENTAL);
            params.put("BuildVersionRelease", android.os.Build.VERSION.RELEASE);
            params.put("BuildVersionSdk", String.valueOf(android.os.Build.VERSION.SDK_INT));
            params.put("BuildBoard", android.os.Build.BOARD);
            // This key is always sent, with an empty value.
            params.put("BuildCpuAbi", "");
            params.put("BuildDisplay", android.os.Build.DISPLAY);
            params.put("BuildFingerprint", android.os.Build.FINGERPRINT);
            params.put("BuildHost", android.os.Build.HOST);
            params.put("BuildId", android.os.Build.ID);
            params.put("BuildTags", android.os.Build.TAGS);
            params.put("BuildType", android.os.Build.TYPE);
            params.put("BuildUser", android.os.Build.USER);
            params.put("BuildTime", String.valueOf(android.os.Build.TIME));
            params.put("UpdateInterval", String.valueOf(factory.getPreferencesManager().getUpdateInterval(context)));
            params.put("FirebaseToken", newFirebaseToken);
            HttpURLConnection connection = WebUtil.sendPostRequest(
                    factory.getScoresWidgetServerUrl(context, R.string.verifyLicensePostUrl),
                    params, context.getString(R.string.userAgent));

            // A 500 gets its own message. Any other non-200 reports the code, so a 404 gives "A
            // 404 response was returned instead of a 200 OK".
            if (connection.getResponseCode() == 500) {
                throw new Exception("Error verifying on server: Internal server error");
            } else if (connection.getResponseCode() != 200) {
                throw new Exception(String.format("Error verifying on server: A %s response was returned instead of a 200 OK", connection.getResponseCode()));
            }

            // A namespace-aware SAX reader streams the response body into the handler, and the
            // parsed result is read from the handler afterwards.
            SAXParserFactory spf = SAXParserFactory.newInstance();
            spf.setNamespaceAware(true);
            SAXParser sp = spf.newSAXParser();
            XMLReader xr = sp.getXMLReader();

            // Do not resolve external entities from the server response, where the parser allows it
            try {
                xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
                xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (SAXException ignored) {
            }

            VerifyLicenseResponseXMLHandler handler = new VerifyLicenseResponseXMLHandler();
            xr.setContentHandler(handler);

            InputSource inputSource = new InputSource(connection.getInputStream());
            xr.parse(inputSource);

            VerifyLicenseResponse response = handler.getResponse();
            // The install ID is stored only when the reply carries one. A NumberFormatException
            // from storing it is printed and does not stop the token and verified flag from being
            // saved.
            if (response.getInstallID() != null) {
                try {
                    factory.getPersistentData(context).setInstallID(context, response.getInstallID());
                    Log.d(TAG, "InstallID = " + factory.getPersistentData(context).getInstallID());
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }

            // The preference is written only when the token differs from the one read at the
            // start.
            if (!Objects.equals(newFirebaseToken, firebaseToken)) {
                factory.getPreferencesManager().setFirebaseToken(context, newFirebaseToken);
            }

            // The flag is set before the server error is checked, so a reply carrying an error
            // message is still treated as verified and is only logged below.
            setIsServerVerified(context, true);

            if (!StringUtil.isNullOrEmpty(response.getError())) {
                throw new Exception(response.getError());
            }

        } catch (Exception e) {
            // Any failure before the verified flag is set leaves the stored flag as it was, so the
            // next call tries again once the 72-hour window or the empty-token rule allows.
            factory.getLogManager().logToFile(context, "Error verifying on scores widget server: " + e.getMessage());
        }

    }

    /**
     * Initializes Firebase and blocks up to 10 seconds for the messaging token. It returns an
     * empty string when initialization returns null, the task fails or times out, or Tasks.await
     * rejects a call made on the main thread.
     */
    private String GetFirebaseToken(Context context) {
        String firebaseToken = "";

        FirebaseApp firebaseAppInitialized = FirebaseApp.initializeApp(context);

        if (firebaseAppInitialized == null) {
            factory.getLogManager().logToFile(context, "FirebaseApp.initializeApp failed.");
        } else {
            final Task<String> token = FirebaseMessaging.getInstance().getToken();

            try {
                firebaseToken = Tasks.await(token, 10, TimeUnit.SECONDS);
            } catch (Exception e) {
                factory.getLogManager().logToFile(context, "Error getting firebase token: " + token.getException());
            }

        }

        return firebaseToken;
    }

    /**
     * True only when the stored flag is true and the stored time lies between 0 and 72 hours ago.
     * A verification 80 hours old, no stored time, or a time in the future (giving negative hours)
     * all force a recheck.
     */
    private boolean getIsServerVerified(Context context) {
        boolean isVerified = factory.getPersistentData(context).getIsScoresWidgetServerVerified();

        Double hoursSinceVerified = null;
        Date serverVerifiedTime = factory.getPersistentData(context).getScoresWidgetServerVerifiedTime();
        if (serverVerifiedTime != null) {
            hoursSinceVerified = DateTimeUtil.millisecondsToHours(new Date().getTime() - serverVerifiedTime.getTime());
        }

        if (hoursSinceVerified == null || hoursSinceVerified < 0 || hoursSinceVerified > 72)
            return false;

        return isVerified;
    }

    /**
     * Reads the installed package's versionCode and falls back to 0 when the package manager
     * cannot find this package.
     */
    public int getVersionCode(Context context) {
        PackageInfo pInfo = null;

        try {
            pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            Log.v(TAG, Objects.requireNonNull(e.getMessage()));
        }

        if (pInfo != null)
            return pInfo.versionCode;
        else
            return 0;
    }

    /**
     * Writes the flag through the factory's persistent data, which getIsServerVerified later reads
     * together with the stored verification time.
     */
    private void setIsServerVerified(Context context, Boolean verified) {
        factory.getPersistentData(context).setIsScoresWidgetServerVerified(context, verified);
    }

    /**
     * Returns the install ID last saved from a server reply, read from the same persistent data
     * that verifyOnScoresWidgetServer writes.
     */
    public Integer getInstallID(Context context) {
        return factory.getPersistentData(context).getInstallID();
    }
}

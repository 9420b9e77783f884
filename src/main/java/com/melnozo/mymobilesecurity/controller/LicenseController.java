/*
 * Keeps the device's licence in LicensePreferencesHelper and talks JSON to the app's server
 * through post, which every request here goes through. Each request builds a model object or a
 * fields map and gets back either the parsed answer or the fallback object its caller passed for
 * no connection or a server error. Status checks go from getLicenseStatus into
 * updateLicenseStatus, which saves the result, sets the next check time and rearms the alarm that
 * starts LicenseStatusCheckService, so the cycle repeats. Activation stores the serial number the
 * server returns, and later requests send it along. The in-app purchase screens share the SKU
 * list, selected index, payload and purchase through the one instance from getInstance.
 */
package com.melnozo.mymobilesecurity.controller;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.melnozo.mymobilesecurity.BuildConfig;
import com.melnozo.mymobilesecurity.R;
import com.melnozo.mymobilesecurity.activity.LicenseReminderActivity;
import com.melnozo.mymobilesecurity.model.Activation;
import com.melnozo.mymobilesecurity.model.License;
import com.melnozo.mymobilesecurity.model.LicenseStatusRequest;
import com.melnozo.mymobilesecurity.model.LicenseStatusResponse;
import com.melnozo.mymobilesecurity.model.Order;
import com.melnozo.mymobilesecurity.model.RegisterPush;
import com.melnozo.mymobilesecurity.model.RegisterUserRequest;
import com.melnozo.mymobilesecurity.model.RegisterUserResponse;
import com.melnozo.mymobilesecurity.model.ServerResponse;
import com.melnozo.mymobilesecurity.model.inapp.PrepareTxResponse;
import com.melnozo.mymobilesecurity.model.inapp.SkuListResponse;
import com.melnozo.mymobilesecurity.preferences.AntiThiefPreferencesHelper;
import com.melnozo.mymobilesecurity.preferences.LicensePreferencesHelper;
import com.melnozo.mymobilesecurity.service.LicenseStatusCheckService;
import com.melnozo.mymobilesecurity.views.NotificationViewer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import timber.log.Timber;

/**
 * The licence kept on the device, its checks and activation on the app's server, user and push
 * registration, and the state of the running in-app purchase.
 */
public class LicenseController {
    /**
     * Each path is appended directly to the server_url string in post, so it needs its leading
     * slash.
     */
    public static final String PATH_LICENSE_STATUS = "/license/status";
    public static final String PATH_ACTIVATE = "/license/activate";
    public static final String PATH_REGISTER_USER = "/user/register";
    public static final String PATH_REGISTER_PUSH = "/push/register";
    public static final String PATH_PUSH_RESPONSE = "/push/response";
    public static final String PATH_SIM_CHANGE = "/antitheft/simchange";
    public static final String PATH_SKU_LIST = "/inapp/skus";
    public static final String PATH_PREPARE_TX = "/inapp/prepare";
    public static final String PATH_VERIFY_TX = "/inapp/verify";
    public static final String PATH_PROCESS_TX = "/inapp/process";
    /**
     * Passed to Uri.Builder.appendPath, which adds the separator itself, so unlike the request
     * paths it has no slash.
     */
    public static final String PATH_UPGRADE = "upgrade";

    /**
     * Fixed id, so a new reminder replaces one still shown; it differs from the 43 and 45 used in
     * NotificationController, so the notifications do not replace each other.
     */
    public static final int REMINDER_NOTIFICATION_ID = 44;
    /**
     * Used for both the connect and the read timeout, so one request may wait about 30 s in each
     * phase; a timeout is an IOException and yields the caller's noInternet value.
     */
    public static final int TIMEOUT_MILLIS = 30000;

    /**
     * Created lazily by getInstance and shared by every caller, together with the purchase state
     * below.
     */
    public static LicenseController instance;
    public final Context context;
    public final LicensePreferencesHelper licensePreferences;
    public final Gson gson = new Gson();

    /**
     * Index into skuDetails; -1 until a SKU is chosen, so it must be set before
     * getSkuDetailSelected is called.
     */
    public int selectedSkuPosition = -1;
    public final ArrayList<SkuDetails> skuDetails = new ArrayList<>();
    /**
     * Held here only so the purchase screens can pass it between steps; it goes out through
     * verifyTx and processTx only when a caller passes it in.
     */
    public String payload;
    public Purchase purchasesProduct;

    /**
     * Synchronized so that two threads calling at once cannot both see null and build two
     * instances.
     */
    public static synchronized LicenseController getInstance(Context context) {
        if (instance == null) {
            instance = new LicenseController(context);
        }
        return instance;
    }

    public LicenseController(Context context) {
        // The application context is kept because the instance lives as long as the process and
        // must not hold an activity.
        this.context = context.getApplicationContext();
        licensePreferences = LicensePreferencesHelper.getInstance(this.context);
    }

    public License getLicense() {
        return licensePreferences.getLicense();
    }

    /**
     * True only for a premium or trial licence that the server confirmed valid and that has not
     * run out.
     */
    public boolean allowPremiumFeatures() {
        License license = getLicense();
        // An expiration of 0 is what parseDate gives for a missing or unreadable date and counts
        // as no end. Example: a valid trial whose date lies before now gives false.
        return (license.getType() == License.TYPE_PREMIUM || license.getType() == License.TYPE_TRIAL)
                && license.getStatus() == LicenseStatusResponse.LICENSE_VALID_SERIAL
                && (license.getExpirationDate() == 0 || license.getExpirationDate() > System.currentTimeMillis());
    }

    /**
     * Sets the alarm that starts LicenseStatusCheckService when the next check is due (at once
     * before the first one).
     */
    public void scheduleLicenceUpdate() {
        // Before the first check, or when the due time has passed, the stored value is earlier
        // than now, so the alarm is set for now and fires at once.
        long time = Math.max(licensePreferences.getNextLicenseCheck(), System.currentTimeMillis());
        Intent intent = new Intent(context, LicenseStatusCheckService.class);
        // With the same request code and an equal intent, the same PendingIntent is reused, so
        // AlarmManager.set replaces the earlier alarm instead of adding a second one.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        // From API 26 the system limits starting background services, so a foreground-service
        // PendingIntent is used there, and the service must then promote itself to the foreground.
        PendingIntent pendingIntent = Build.VERSION.SDK_INT >= 26
                ? PendingIntent.getForegroundService(context, R.id.license_check_scheduler, intent, flags)
                : PendingIntent.getService(context, R.id.license_check_scheduler, intent, flags);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // An RTC_WAKEUP alarm wakes the device; on newer platforms set is inexact, so the check
        // may run somewhat later than the given time.
        alarmManager.set(AlarmManager.RTC_WAKEUP, time, pendingIntent);
        LogController.log("Licence check scheduled at " + time);
    }

    public LicenseStatusResponse getLicenseStatus() {
        return getLicenseStatus(getLicense().getSerialNumber());
    }

    public LicenseStatusResponse getLicenseStatus(String serialNumber) {
        LicenseStatusRequest request = new LicenseStatusRequest(serialNumber, getDeviceId(), "3",
                BuildConfig.VERSION_NAME, context.getPackageName());
        // Both fallbacks are status-only responses whose codes isTransientError accepts, so a
        // failed request leaves the stored licence as it was.
        return post(PATH_LICENSE_STATUS, request, LicenseStatusResponse.class,
                licenseStatus(LicenseStatusResponse.LICENSE_STATUS_NO_INTERNET),
                licenseStatus(LicenseStatusResponse.LICENSE_SERVER_ERROR));
    }

    /**
     * Stores the checked status, schedules the next check (sooner after a failed one) and reminds
     * the user when premium features stay off.
     */
    public void updateLicenseStatus(LicenseStatusResponse response) {
        updateLicenseStatusWithoutScheduling(response);
        // After a failed request the next check comes in one hour, otherwise in one day.
        boolean failed = isTransientError(response.getStatusCode());
        licensePreferences.setNextLicenseCheck(System.currentTimeMillis()
                + (failed ? AlarmManager.INTERVAL_HOUR : AlarmManager.INTERVAL_DAY));
        scheduleLicenceUpdate();
        // The reminder follows only a real server answer, so an unreachable server never shows it.
        if (!failed && !allowPremiumFeatures()) {
            showLicenseReminder();
        }
    }

    /**
     * A check that did not reach the server keeps the licence as the server last confirmed it.
     */
    public void updateLicenseStatusWithoutScheduling(LicenseStatusResponse response) {
        int code = response.getStatusCode();
        LogController.log("Licence status: " + code);
        // Returning here keeps the status, type and dates from the last real answer.
        if (isTransientError(code)) {
            return;
        }
        License license = getLicense();
        license.setStatus(code);
        // Every code other than a valid serial makes the licence free.
        license.setType(code == LicenseStatusResponse.LICENSE_VALID_SERIAL ? License.TYPE_PREMIUM : License.TYPE_FREE);
        // A missing or unparseable date becomes 0, which allowPremiumFeatures reads as no expiry.
        license.setExpirationDate(parseDate(response.getExpirationDate()));
        license.setCustomLicenseText(response.getCustomLicenseText());
        // A missing field keeps the button shown; otherwise only the text "true" in any case shows
        // it, so "yes" hides it.
        license.setShowButton(response.getShowButton() == null || Boolean.parseBoolean(response.getShowButton()));
        // Unlike the button, a missing value here means false.
        license.setShowDate(Boolean.parseBoolean(response.getShowDate()));
        license.setLastServerTimeRequest(response.getServerTime());
        // The changes reach storage only through setLicense.
        licensePreferences.setLicense(license);
    }

    /**
     * An invalid version is grouped with network and server failures: it changes no stored field,
     * shows no reminder and is retried after an hour.
     */
    public boolean isTransientError(int code) {
        return code == LicenseStatusResponse.LICENSE_STATUS_NO_INTERNET
                || code == LicenseStatusResponse.LICENSE_SERVER_ERROR
                || code == LicenseStatusResponse.LICENSE_INVALID_VERSION;
    }

    public void showLicenseReminder() {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // setAutoCancel removes the reminder once the user taps it.
        manager.notify(REMINDER_NOTIFICATION_ID, NotificationViewer.getInstance(context).getNotificationBuilder(
                R.drawable.logo_orange, context.getString(R.string.brand_name),
                context.getString(R.string.license_reminder_notification), false,
                LicenseReminderActivity.class, true).setAutoCancel(true).build());
    }

    /**
     * Activates the order on the server; on success the serial number it returns becomes the
     * licence's.
     */
    public Activation activate(Order order) {
        // The fallback codes are not success codes, so a failed request leaves the serial number
        // unchanged.
        Activation activation = post(PATH_ACTIVATE, order, Activation.class,
                activation(Activation.ACTIVATION_STATUS_NO_INTERNET), activation(Activation.ACTIVATION_STATUS_SERVER_ERROR));
        LogController.log("Activation status: " + activation.getStatusCode());
        // Both success codes, paid and free serial, store the returned serial number.
        if (activation.getStatusCode() == Activation.ACTIVATION_STATUS_SUCCESS
                || activation.getStatusCode() == Activation.ACTIVATION_STATUS_SUCCESS_FREE_SERIAL) {
            License license = getLicense();
            license.setSerialNumber(activation.getSerialNumber());
            license.setLastServerTimeRequest(activation.getServerTime());
            licensePreferences.setLicense(license);
        }
        return activation;
    }

    /**
     * A new order carrying the current serial number, for the caller to complete.
     */
    public Order getOrderData() {
        // Only the serial number is filled in; an empty licence sends its empty or null serial.
        Order order = new Order();
        order.setSerialNumber(getLicense().getSerialNumber());
        return order;
    }

    /**
     * Sends the saved name and e-mail; the anti-theft password can only be checked, not read back,
     * so none is sent.
     */
    public RegisterUserResponse registerUser() {
        AntiThiefPreferencesHelper antiThiefPreferences = AntiThiefPreferencesHelper.getInstance(context);
        RegisterUserRequest request = new RegisterUserRequest(getLicense().getSerialNumber(), getDeviceId(),
                antiThiefPreferences.getEmail(), antiThiefPreferences.getName(), null);
        // The fallbacks reuse the licence status codes with a readable message.
        return post(PATH_REGISTER_USER, request, RegisterUserResponse.class,
                new RegisterUserResponse(LicenseStatusResponse.LICENSE_STATUS_NO_INTERNET, "No internet connection"),
                new RegisterUserResponse(LicenseStatusResponse.LICENSE_SERVER_ERROR, "Server error"));
    }

    /**
     * Push messages concern the device the user set up, so they wait for the accepted EULA.
     */
    public boolean isLicenseReadyForPush() {
        return licensePreferences.isEULAAccepted();
    }

    public boolean registerPushClient(String token) {
        RegisterPush registerPush = new RegisterPush(getLicense().getSerialNumber(), 0, token, 1);
        registerPush.setPackageName(context.getPackageName());
        registerPush.setLocale(Locale.getDefault().toString());
        // Both fallbacks are null, so the null check covers an unreachable server and a server
        // error, and only status 0 counts as success.
        ServerResponse response = post(PATH_REGISTER_PUSH, registerPush, ServerResponse.class, null, null);
        return response != null && response.getStatusCode() == 0;
    }

    /**
     * The web page where the licence can be bought when in-app purchase is not available.
     */
    public Uri getLicenseUpgradeUri() {
        // Gives <server_url>/upgrade?BundleId=<package>, to which the serial number is added when
        // one is stored.
        Uri.Builder builder = Uri.parse(context.getString(R.string.server_url)).buildUpon().appendPath(PATH_UPGRADE)
                .appendQueryParameter("BundleId", context.getPackageName());
        String serialNumber = getLicense().getSerialNumber();
        // A null or empty serial number leaves the parameter out.
        if (!TextUtils.isEmpty(serialNumber)) {
            builder.appendQueryParameter("SerialNumber", serialNumber);
        }
        return builder.build();
    }

    /**
     * Null when the server could not be reached or sent no list.
     */
    public SkuListResponse getSkuList(String serialNumber) {
        // fields keeps insertion order, so the JSON keys go out in the order written here.
        SkuListResponse response = post(PATH_SKU_LIST, fields("SerialNumber", serialNumber,
                "BundleId", context.getPackageName()), SkuListResponse.class, null, null);
        // An answer without a SKU list is treated like a failure.
        return response == null || response.getSkuList() == null ? null : response;
    }

    public PrepareTxResponse prepareTx(String sku, String serialNumber, long priceAmountMicros, String currencyCode) {
        // The price is passed in micros, a millionth of the currency unit: 1.99 is 1990000. Any
        // failure returns null.
        return post(PATH_PREPARE_TX, fields("Sku", sku, "SerialNumber", serialNumber,
                "PriceAmountMicros", priceAmountMicros, "PriceCurrencyCode", currencyCode), PrepareTxResponse.class, null, null);
    }

    public ServerResponse verifyTx(Purchase purchase, String payload) {
        // The purchase's original JSON and signature go to the server unchanged, together with the
        // payload the caller supplies.
        return post(PATH_VERIFY_TX, fields("PurchaseData", purchase.getOriginalJson(),
                "Signature", purchase.getSignature(), "Payload", payload), ServerResponse.class, null, null);
    }

    public ServerResponse processTx(Purchase purchase, String serialNumber, String payload) {
        return post(PATH_PROCESS_TX, fields("PurchaseData", purchase.getOriginalJson(), "Signature",
                purchase.getSignature(), "SerialNumber", serialNumber, "Payload", payload), ServerResponse.class, null, null);
    }

    public ServerResponse sendPushResponse(String requestId, int status, int code) {
        // The request id ties this answer to the push request it replies to.
        return post(PATH_PUSH_RESPONSE, fields("RequestId", requestId, "Status", status, "Code", code,
                "SerialNumber", getLicense().getSerialNumber()), ServerResponse.class, null, null);
    }

    public ServerResponse reportSimChange(String providerId, String subscriberId, String simSerial) {
        return post(PATH_SIM_CHANGE, fields("ProviderId", providerId, "SubscriberId", subscriberId,
                "SimSerial", simSerial, "SerialNumber", getLicense().getSerialNumber(), "DeviceId", getDeviceId()),
                ServerResponse.class, null, null);
    }

    /**
     * Posts the JSON of body to the server; noInternet when it cannot be reached, serverError when
     * its answer is not a 200 with the expected JSON. Call it off the main thread.
     */
    public <T> T post(String path, Object body, Class<T> type, T noInternet, T serverError) {
        // Declared outside the try so the finally block can disconnect whatever was opened.
        HttpURLConnection connection = null;
        try {
            connection = (HttpsURLConnection) new URL(context.getString(R.string.server_url) + path).openConnection();
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // Needed before getOutputStream so that the connection sends a request body.
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            // Closing the stream completes the body before getResponseCode sends the request and
            // waits for the answer.
            try (OutputStream out = connection.getOutputStream()) {
                out.write(gson.toJson(body).getBytes(StandardCharsets.UTF_8));
            }
            // Any code but 200, including 201 or 204, counts as a server error.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Timber.w("Server answered %d for %s", connection.getResponseCode(), path);
                return serverError;
            }
            T result;
            try (Reader in = new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)) {
                // Gson returns null for an empty body, which the next line turns into serverError.
                result = gson.fromJson(in, type);
            }
            return result == null ? serverError : result;
        } catch (JsonParseException e) {
            Timber.w(e, "Unreadable server answer for %s", path);
            return serverError;
        } catch (IOException e) {
            // IOException covers refused connections, unknown hosts and timeouts, all reported as
            // no connection.
            Timber.w(e, "Server not reachable for %s", path);
            return noInternet;
        } finally {
            if (connection != null) {
                // Runs on every path, including the early returns, so no connection stays open.
                connection.disconnect();
            }
        }
    }

    /**
     * Keys sit at even indexes, each followed by its value: fields("A", 1, "B", 2) gives {A=1,
     * B=2}. An odd count throws ArrayIndexOutOfBoundsException, a key that is not a String throws
     * ClassCastException, and a repeated key keeps its first position with the later value.
     */
    public static Map<String, Object> fields(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    public String getDeviceId() {
        // The secure ANDROID_ID setting, which can change after a factory reset.
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * ExpirationDate comes as yyyy-MM-dd; 0 means none.
     */
    public static long parseDate(String date) {
        // Null or empty gives 0, the value meaning no expiry.
        if (TextUtils.isEmpty(date)) {
            return 0;
        }
        try {
            // The date is read as midnight in the device's default time zone; parse stops after
            // the date, so text that follows it is ignored, and text that does not start with a
            // date gives 0.
            return new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(date).getTime();
        } catch (ParseException e) {
            return 0;
        }
    }

    /**
     * A status-only response used as a fallback; every other field keeps its default.
     */
    public static LicenseStatusResponse licenseStatus(int code) {
        LicenseStatusResponse response = new LicenseStatusResponse();
        response.setStatusCode(code);
        return response;
    }

    public static Activation activation(int code) {
        Activation activation = new Activation();
        activation.setStatusCode(code);
        return activation;
    }

    public int getSelectedSkuPosition() {
        return selectedSkuPosition;
    }

    public void setSelectedSkuPosition(int position) {
        selectedSkuPosition = position;
    }

    /**
     * Appended in call order, and selectedSkuPosition indexes this order.
     */
    public void addSkuDetails(SkuDetails details) {
        skuDetails.add(details);
    }

    public ArrayList<SkuDetails> getSkuDetails() {
        return skuDetails;
    }

    public void resetSkus() {
        // The selected position is not reset, so it has to be set again for the new list.
        skuDetails.clear();
    }

    public SkuDetails getSkuDetailSelected() {
        // Throws when the position lies outside 0 to size - 1, for example the initial -1.
        return skuDetails.get(selectedSkuPosition);
    }

    public String getPayload() {
        return payload;
    }

    public void setPayload(String payload) {
        this.payload = payload;
    }

    public Purchase getPurchasesProduct() {
        return purchasesProduct;
    }

    public void setInAppProduct(Purchase purchase) {
        // Stores the purchase that getPurchasesProduct returns.
        purchasesProduct = purchase;
    }

    @Override
    public String toString() {
        // Includes the payload and purchase, so the text carries purchase data.
        return "LicenseController{" + "selectedSkuPosition=" + selectedSkuPosition + ", skuDetails=" + skuDetails
                + ", payload='" + payload + '\'' + ", purchasesProduct=" + purchasesProduct + '}';
    }
}

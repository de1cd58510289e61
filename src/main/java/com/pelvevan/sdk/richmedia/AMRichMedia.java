package com.pelvevan.sdk.richmedia;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.util.Log;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.pelvevan.sdk.general.AMLogger;
import com.pelvevan.sdk.general.AMUtils;
import com.pelvevan.sdk.general.PelveVanSdk;
import com.pelvevan.sdk.jsonrpc.JsonRpcRequest;
import com.pelvevan.sdk.jsonrpc.items.AMRichmediaBanner;
import com.pelvevan.sdk.jsonrpc.methods.GetBannersJsonRpcMethod;
import com.pelvevan.sdk.jsonrpc.methods.TrackInstallsRpcMethod;
import com.pelvevan.sdk.jsonrpc.responses.GetBannersResponse;
import com.pelvevan.sdk.jsonrpc.responses.RpcError;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Main class in AM SDK. Have methods for start richmedia session and show banners
 */
public class AMRichMedia {

    /**
     * @param JSFunctionName name of JS function for process banner data
     * @param appId         correct users applications appId
     * @param apiKey        correct users applications apiKey
     * @param webView       get js function(chooseBannerFunc from JSON response) and update view with this data.
     * @param timer         timer for get content list per delta time
     * @param currentLanguage current language
     */
    private static final String TAG = "AM_RichMedia";
    /**
     * The JS source returned by the server must define a function with this exact name, because
     * jsCallFunction calls it by this name after appending that source.
     */
    private static final String JSFunctionName = "chooseBannerFunc";
    private static volatile AMRichMedia instance;
    private String appId;
    private String apiKey;
    private WebView webView;
    private boolean isShowing;
    private GetBannersResponse getBannersResponse;
    private Timer timer;
    private String currentLanguage;
    private boolean isSessionStarted;
    AMRichMediaLogger logger;
    AMRichMediaCompletionListener amRichMediaCompletionListener;
    private final AMRichMediaReceiver receiver = new AMRichMediaReceiver();

    /**
     * The constructor reads PelveVanSdk.getContext() and casts it to Activity, so the SDK
     * context must be an Activity before the first getInstance call.
     */
    public AMRichMedia() {
        // create in Main thread webView.
        initWebView();
    }

    /**
     * Double-checked creation. The instance field is volatile, so a reader outside the
     * synchronized block sees the instance only once it is fully constructed.
     */
    public static AMRichMedia getInstance() {
        if (instance == null) {
            synchronized (AMRichMedia.class) {
                if (instance == null) {
                    instance = new AMRichMedia();
                }
            }
        }
        return instance;
    }

    public String getAppId() {
        return appId;
    }

    public String getApiKey() {
        return apiKey;
    }

    /**
     * Starts AMRichMedia session.
     * This function has to be called once before any other AMRichMedia usage.
     */
    public void startSession() {
        String appId = PelveVanSdk.getAppId();
        String apiKey = PelveVanSdk.getApiKey();
        startSession(appId, apiKey);
    }

    /**
     * Starts AMRichMedia session with options.
     * This function has to be called once before any other AMRichMedia usage.
     *
     * @param options session options, not used
     */
    public void startSessionWithOptions(Map<String, String> options) {
        String appId = PelveVanSdk.getAppId();
        String apiKey = PelveVanSdk.getApiKey();
        startSession(appId, apiKey, options);
    }

    /**
     * Starts AMRichMedia session with appId and apiKey.
     * This function has to be called once before any other AMRichMedia usage.
     *
     * @param appId application id
     * @param apiKey application api key
     */
    public void startSession(String appId, String apiKey) {
        startSession(appId, apiKey, null);
    }

    /**
     * Starts AMRichMedia session with appID, apiKey and options.
     * This function has to be called once before any other AMRichMedia usage.
     *
     * @param appId application id
     * @param apiKey application api key
     * @param options session options, not used
     */
    public void startSession(String appId, String apiKey, Map<String, String> options) {
        // A second start is only logged. appId, apiKey and the timer stay as they were, so new
        // credentials take effect only after onDestroy clears the flag.
        if (isSessionStarted) {
            AMLogger.e(TAG, "AMRichmedia session already started");
        } else {
            this.appId = appId;
            this.apiKey = apiKey;
            isSessionStarted = true;
            logger = new AMRichMediaLogger();
            receiver.register();
            // The timer fires at once, so the first banner fetch starts right after the session
            // starts.
            createTimer();
        }
    }

    /**
     * Check if available banners and if exists show this.
     */
    public void show() {
        show(null);
    }

    /**
     * Check if available banners and if exists show this.
     *
     * @param amRichMediaCompletionListener complete listener called when show will complete
     */
    public void show(AMRichMediaCompletionListener amRichMediaCompletionListener) {
        // The listener is stored before the checks, so a rejected call still replaces the previous
        // listener.
        this.amRichMediaCompletionListener = amRichMediaCompletionListener;
        if (!isSessionStarted) {
            AMLogger.e(TAG, "AMRichMedia session is not started");
            if (amRichMediaCompletionListener != null) {
                amRichMediaCompletionListener.completion(false, false);
            }
        } else if (isShowing()) {
            AMLogger.e(TAG, "AMRichmedia is currently showing");
            if (amRichMediaCompletionListener != null) {
                amRichMediaCompletionListener.completion(false, false);
            }
        } else {
            List<AMRichmediaBanner> banners = getBanners();
            // No banners, or no server JS function, ends the call without invoking the listener.
            // The caller gets no completion in that case.
            if (banners == null || banners.isEmpty() || getJSFunction() == null) {
                AMLogger.e(TAG, "AMRichmedia banners are unavailable");
            } else {
                // The result comes back asynchronously through the WebView alert callback into
                // showBanner.
                calculateCurrentBanner();
            }
        }
    }

    /**
     * @return boolean if current showing are banner return {@code true}, otherwise {@code false}
     */
    public boolean isShowing() {
        return isShowing;
    }

    void setIsShowing(boolean showing) {
        isShowing = showing;
    }

    /**
     * @return String current app locale. The default is the app current lang locale str, and you
     * may change it with {@link #setCurrentLanguage(String)}.
     */
    public String getCurrentLanguage() {
        // A null override falls back to the SDK language on every call, so setting null restores
        // the default.
        return currentLanguage == null ? PelveVanSdk
                .getCurrentLanguage() : currentLanguage;
    }

    /**
     * The method can be used to override the SDK default app native lang locale which is used for
     * the banners.
     *
     * @param currentLanguageStr currentLangStr
     */
    public void setCurrentLanguage(String currentLanguageStr) {
        this.currentLanguage = currentLanguageStr;

        // Before the first response arrives, or when it holds no banner list, getBanners returns
        // an empty list, so only the stored override takes effect.
        for (AMRichmediaBanner bannerItem : getBanners()) {
            bannerItem.setLanguage(currentLanguageStr);
        }
    }

    /**
     * call this method in Activity.onDestroy. This method set flag to false, clear existed timer
     * and stops receiving the banner screen's close and click broadcasts
     */
    public void onDestroy() {
        // Clearing the session flag allows startSession to run again and schedule a new timer.
        isSessionStarted = false;
        setIsShowing(false);
        clearTimer();
        receiver.unregister();
    }


    /**
     * @return JS Function wrapped this method for called it as JSFunction from webView response
     * string in {@link this.JSFunctionName}
     */
    private String getJSFunction() {
        return getBannersResponse == null ? null : getBannersResponse.getFunc();
    }

    /**
     * @return Banner items from {@link this.getBannersResponse}
     */
    private List<AMRichmediaBanner> getBanners() {
        // Never returns null, also when a response holds no banner list, so callers can iterate it
        // without a check.
        return getBannersResponse == null || getBannersResponse.getBanners() == null
                ? new ArrayList<AMRichmediaBanner>() : getBannersResponse.getBanners();
    }

    /**
     * @return Map of Banner items with id as key
     */
    Map<Integer, AMRichmediaBanner> getBannersMap() {
        Map<Integer, AMRichmediaBanner> banners = new HashMap<>();
        for (AMRichmediaBanner banner : getBanners()) {
            // Duplicate content ids keep the last banner in list order.
            banners.put(banner.getBannerContentId(), banner);
        }
        return banners;
    }

    /**
     * This function using for change current List banners in JS env on QA function when we want
     * to show banner to user.
     */
    private void calculateCurrentBanner() {
        List<AMRichmediaBanner> banners = getBanners();
        Gson gson = new Gson();
        String jsonBanners = gson.toJson(banners);
        getBannersFromJSFunc(jsonBanners);
    }

    private void updateContentList() {
        Point size = AMUtils.getInstance().getSize();
        // For example, a 1080 by 1920 screen gives "1080x1920".
        String widthXHeight = String.format("%dx%d", size.x, size.y);
        String[] mccMNC = AMUtils.getInstance().getNetworkOperator();
        List<String> supportedBannerTypes = new ArrayList<>();
        supportedBannerTypes.add("image");

        Map<String, Object> options = new HashMap<>();
        options.put("uid", PelveVanSdk.getUUID());
        options.put("deviceType", PelveVanSdk.getDeviceType());
        options.put("resolution", widthXHeight);
        options.put("appVersion", PelveVanSdk.getAppVersion());
        options.put("supportedBannerTypes", new JSONArray(supportedBannerTypes));
        options.put("test", AMUtils.getInstance().isTestDevice() ? "1" : "0");
        options.put("sdkVersion", PelveVanSdk.getSdkVersion());
        options.put("languageCode", PelveVanSdk.getLanguageCode());
        // Assumes getNetworkOperator returns at least two elements, MCC then MNC.
        options.put("mcc", mccMNC[0]);
        options.put("mnc", mccMNC[1]);
        options.put("networkType", AMUtils.getInstance().getNetworkInfoConnection());

        GetBannersJsonRpcMethod getBannersMethod = new GetBannersJsonRpcMethod(options);
        getBannersMethod.setGetBannersListener(new GetBannersJsonRpcMethod.GetBannersListener() {
            @Override
            public void completion(GetBannersResponse getBannersResponse, RpcError error) {
                if (error == null) {
                    AMLogger.d(TAG, "banner response: " + getBannersResponse);
                    // This runs on the RPC callback thread, and the field is read later on other
                    // threads without synchronization.
                    AMRichMedia.this.getBannersResponse = getBannersResponse;
                    // Downloads start only after the response is stored, because
                    // startDownloadBanners reads it through getBanners.
                    startDownloadBanners();
                } else {
                    AMLogger.e(TAG, "richmedia.getBanners() with error: " + error);
                }
            }
        });

        JsonRpcRequest jsonRpc;
        try {
            Map<String, String> optionsJsonRpc = new HashMap<>();
            optionsJsonRpc.put("kAMJsonRpcRequestParameterApiKey", apiKey);
            optionsJsonRpc.put("kAMJsonRpcRequestParameterAppIdKey", appId);
            jsonRpc = new JsonRpcRequest(getBannersMethod);
            jsonRpc.startUrlWithOptions("https://ads.sdk-host.example/api/jsonrpc/v1", optionsJsonRpc);
        } catch (IOException ex) {
            AMLogger.e("AMRichMedia", "message: " + ex.getMessage());
            ex.printStackTrace();
        }
    }


    /**
     * Sends richmedia.trackInstalls once per install: the flag is kept after a successful answer.
     */
    private void trackInstall() {
        final SharedPreferences settings = PelveVanSdk.getContext()
                .getSharedPreferences(AMRichMediaConstants.kAMRichMediaKey, Context.MODE_PRIVATE);
        if (settings.getBoolean(AMRichMediaConstants.kAMTrackInstallKey, false)) {
            return;
        }
        Map<String, String> deviceId = new HashMap<>();
        deviceId.put("openUdid", PelveVanSdk.getOpenUDID());
        deviceId.put("advId", PelveVanSdk.getAdvID());

        Map<String, Object> params = new HashMap<>();
        params.put("uid", PelveVanSdk.getUUID());
        params.put("bundleId", PelveVanSdk.getContext().getPackageName());
        params.put("appVersion", PelveVanSdk.getAppVersion());
        params.put("sdkVersion", PelveVanSdk.getSdkVersion());
        params.put("test", AMUtils.getInstance().isTestDevice() ? "1" : "0");
        params.put("deviceId", new JSONObject(deviceId));

        TrackInstallsRpcMethod trackInstallsMethod = new TrackInstallsRpcMethod(params);
        trackInstallsMethod.setTrackInstallsListener(new TrackInstallsRpcMethod.TrackInstallsListener() {
            @Override
            public void complete(String trackInstallsResponse, RpcError error) {
                if (error == null) {
                    settings.edit().putBoolean(AMRichMediaConstants.kAMTrackInstallKey, true).commit();
                } else {
                    AMLogger.e(TAG, "richmedia.trackInstalls() with error: " + error);
                }
            }
        });
        try {
            Map<String, String> optionsJsonRpc = new HashMap<>();
            optionsJsonRpc.put("kAMJsonRpcRequestParameterApiKey", apiKey);
            optionsJsonRpc.put("kAMJsonRpcRequestParameterAppIdKey", appId);
            new JsonRpcRequest(trackInstallsMethod)
                    .startUrlWithOptions("https://ads.sdk-host.example/api/jsonrpc/v1", optionsJsonRpc);
        } catch (IOException ex) {
            AMLogger.e(TAG, "message: " + ex.getMessage());
        }
    }

    private void startDownloadBanners() {
        List<AMRichmediaBanner> banners = getBanners();
        if (banners == null || banners.size() == 0) {
            AMLogger.d(TAG, "banners is null or size zero.");
            return;
        }
        // Images have to be downloaded before display, since showBanner rejects banners whose
        // images are absent.
        RichMediaDownloader.getInstance().download(banners);
    }

    // Callback in JS check this method when this call.
    private void showBanner(String jsonBanner) {
        try {
            AMLogger.d(TAG, "jsonBanner String: " + jsonBanner);

            Gson converter = new Gson();
            // The JS result is "null" when the page chose no banner, and Gson then returns null.
            AMRichmediaBanner banner = converter.fromJson(jsonBanner, AMRichmediaBanner.class);
            AMLogger.d(TAG, "fromJson banner: " + banner);
            if (banner == null) {
                AMLogger.e(TAG, "no banner chosen");
            } else if (!banner.imagesExists()) {
                AMLogger.e(TAG, "images not found for banner: " + banner);
            } else {
                // The flag is set before the activity launches, so a show call made meanwhile is
                // rejected as already showing.
                setIsShowing(true);
                final int bannerId = banner.getBannerContentId();
                // Logging runs on its own thread so the WebView callback thread is not blocked.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        logger.logShowing(bannerId,
                                getCurrentLanguage());
                    }
                }).start();
                // Recording the id here puts it in idBanners the next time the JS is built, so the
                // server function can skip banners already shown.
                setIsBannerShown(bannerId);

                Context context = PelveVanSdk.getContext();
                // The cast fails unless the SDK context is an Activity. startActivityForResult
                // also needs one.
                Activity activity = (Activity) context;
                Intent intent = new Intent(context, AMRichMediaActivity.class);
                intent.putExtra("bannerContentId", banner.getBannerContentId());
                activity.startActivityForResult(intent, 1);
            }
        } catch (JsonSyntaxException e) {
            Log.e(TAG, "JsonSyntaxException with message:" + e.getMessage());
        }
    }

    /**
     * Create instance of WebView on main Thread and set WebChrome client
     */
    private void initWebView() {
        webView = null;
        final Context context = PelveVanSdk.getContext();
        Activity activity = (Activity) context;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The WebView is assigned asynchronously, so it stays null until this UI task
                // runs. Code that runs earlier sees null.
                webView = new WebView(context);
                webView.setWillNotDraw(true);
                webView.setWebChromeClient(new WebChromeClient() {
                    @Override
                    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                        showBanner(message);
                        // Confirming the alert lets the page's script continue.
                        result.confirm();
                        return true;
                    }
                });

                WebSettings page = webView.getSettings();
                page.setJavaScriptEnabled(true);
            }
        });
    }

    /**
     * @param jsonBanners select banner id from json String with filter in QA function
     */
    private void getBannersFromJSFunc(final String jsonBanners) {
        Context context = PelveVanSdk.getContext();
        Activity activity = (Activity) context;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String js = jsFunction(jsonBanners);
                AMLogger.d(TAG, "js: " + js);
                // Every run defines idBanners, clickBanners and the helpers again in the same
                // page, so later definitions replace earlier ones.
                webView.loadUrl("javascript:" + js);
            }
        });
    }

    /**
     * @param jsonBanners JSON formatted banners data array.
     * @return JS function source code for start in WebView
     */
    private String jsFunction(String jsonBanners) {
        StringBuilder js = new StringBuilder();
        // The order matters. The helper functions and id arrays must be defined before the server
        // function that may call them, and the call comes last.
        return js.append(jsBannerShownJS())
                .append(jsBannerClickedJS())
                .append(getJSFunction())
                .append(jsCallFunction(jsonBanners)).toString();
    }

    /**
     * @return JS function to validate if banner showed
     */
    private String jsBannerShownJS() {
        StringBuilder js = new StringBuilder();
        js.append("var idBanners = ");
        js.append(getShowBanners()).append(";\n");
        js.append("function isBannerShown(banner) {\n" +
                "   for (var index in idBanners) {\n" +
                "       var idBanner = idBanners[index];\n" +
                "       if (idBanner == banner.bannerContentId) {\n" +
                "           return true;\n" +
                "       }\n" +
                "   }\n\n" +
                "   return false;\n" +
                "}\n");
        return js.toString();
    }

    /**
     * @return JS function to validate if banner clicked
     */
    private String jsBannerClickedJS() {
        StringBuilder js = new StringBuilder();
        js.append("var clickBanners = ");
        js.append(getClickedBanners()).append(";\n");
        js.append("function isBannerClicked(banner) {\n" +
                "   for (var index in clickBanners) {\n" +
                "       var idClickBanner = clickBanners[index];\n" +
                "       if (idClickBanner == banner.bannerContentId) {\n" +
                "           return true;\n" +
                "       }\n" +
                "   }\n\n" +
                "   return false;\n" +
                "}\n");
        return js.toString();
    }

    /**
     * @param jsonBanners banners for filter in BL
     * @return JS code for call js function {@link this.JSFunctionName}
     */
    private String jsCallFunction(String jsonBanners) {
        StringBuilder js = new StringBuilder();
        // The banners JSON is embedded directly as the argument literal.
        js.append("var result = ").append(JSFunctionName);
        js.append("(").append(jsonBanners).append(");\n");
        // The result is stringified so that showBanner receives JSON it can parse with Gson.
        js.append("alert(JSON.stringify(result));");
        return js.toString();
    }

    /**
     * @return JSON formatted array of banner ids
     */
    private String getShowBanners() {
        List<String> bannerIds = new ArrayList<>();
        SharedPreferences settings = PelveVanSdk.getContext()
                .getSharedPreferences(AMRichMediaConstants.kAMRichMediaKey, Context.MODE_PRIVATE);
        Set<String> shownBanners = settings.getStringSet(AMRichMediaConstants.kAMRichMediaShownBannersKey, new HashSet<String>());
        bannerIds.addAll(shownBanners);
        // Ids are stored as numeric strings, so they are joined unquoted into a JS number array.
        return union(bannerIds);
    }

    /**
     * @return JSON formatted array of clicked banner ids
     */
    private String getClickedBanners() {
        List<String> bannerIds = new ArrayList<>();
        SharedPreferences settings = PelveVanSdk.getContext()
                .getSharedPreferences(AMRichMediaConstants.kAMRichMediaKey, Context.MODE_PRIVATE);
        Set<String> clickedBanners = settings.getStringSet(AMRichMediaConstants.kAMRichMediaClickedBannersKey, new HashSet<String>());
        bannerIds.addAll(clickedBanners);
        return union(bannerIds);
    }

    /**
     * @param bannerId banner id which need to mark like a shown.
     */
    void setIsBannerShown(long bannerId) {
        String id = String.valueOf(bannerId);
        SharedPreferences settings = PelveVanSdk.getContext()
                .getSharedPreferences(AMRichMediaConstants.kAMRichMediaKey, Context.MODE_PRIVATE);
        // copy, the set returned by getStringSet must not be modified
        Set<String> shownBanners = new HashSet<>(settings.getStringSet(AMRichMediaConstants.kAMRichMediaShownBannersKey, new HashSet<String>()));
        shownBanners.add(id);

        SharedPreferences.Editor editor = settings.edit();
        editor.putStringSet(AMRichMediaConstants.kAMRichMediaShownBannersKey, shownBanners);
        // commit writes synchronously, and it runs on the WebView callback thread.
        editor.commit();
    }

    /**
     * @param bannerId banner id which need to mark like a clicked.
     */
    void setIsBannerClicked(long bannerId) {
        String id = String.valueOf(bannerId);
        SharedPreferences settings = PelveVanSdk.getContext()
                .getSharedPreferences(AMRichMediaConstants.kAMRichMediaKey, Context.MODE_PRIVATE);
        // copy, the set returned by getStringSet must not be modified
        Set<String> clickedBanners = new HashSet<>(settings.getStringSet(AMRichMediaConstants.kAMRichMediaClickedBannersKey, new HashSet<String>()));
        clickedBanners.add(id);

        SharedPreferences.Editor editor = settings.edit();
        editor.putStringSet(AMRichMediaConstants.kAMRichMediaClickedBannersKey, clickedBanners);
        editor.commit();
    }

    /**
     * @param list array of ids
     * @return ids as a JSON formatted array
     */
    private String union(List<String> list) {
        String result;
        if (list == null || list.size() == 0) {
            result = "[]";
        } else {
            StringBuilder sb = new StringBuilder();
            sb.append("[");
            // For example, ["3","7"] becomes "[3,7]". The loop adds a trailing comma that the next
            // step removes.
            for (String id : list) {
                sb.append(id);
                sb.append(",");
            }
            sb.deleteCharAt(sb.length() - 1);
            sb.append("]");
            result = sb.toString();
        }
        return result;
    }

    private void createTimer() {
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                AMLogger.e(TAG, "timer call run!!!");

                logger.sync();
                trackInstall();
                updateContentList();
            }
        }, 0, 180000);
    }


    private void clearTimer() {
        if (timer != null){
            timer.cancel();
            // After cancel the Timer cannot be reused, so startSession creates a new one.
            timer.purge();
        }
        timer = null;
    }


    public interface AMRichMediaCompletionListener {
        /**
         * Called from banner when showed.
         *
         * @param showed   show in UI or not
         * @param clicked  if clicked on banner return true
         */
        void completion(boolean showed, boolean clicked);
    }

}

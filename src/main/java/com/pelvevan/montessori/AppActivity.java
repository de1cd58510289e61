package com.pelvevan.montessori;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import biz.mitetra.billing.googleinapp.GoogleBillingAssistant;
import biz.mitetra.billing.googleinapp.util.IabHelper;

import com.pelvevan.sdk.general.PelveVanSdk;
import com.pelvevan.sdk.push.PushService;
import com.pelvevan.sdk.richmedia.AMRichMedia;
import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.ChartboostDelegate;
import com.chartboost.sdk.Model.CBError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.jirbo.adcolony.AdColony;
import com.jirbo.adcolony.AdColonyAd;
import com.jirbo.adcolony.AdColonyAdAvailabilityListener;
import com.jirbo.adcolony.AdColonyAdListener;
import com.jirbo.adcolony.AdColonyV4VCListener;
import com.jirbo.adcolony.AdColonyV4VCReward;
import com.jirbo.adcolony.AdColonyVideoAd;
import com.rastergrid.AdMobHelper;
import com.supersonicads.sdk.SSAFactory;
import com.supersonicads.sdk.SSAPublisher;
import com.supersonicads.sdk.listeners.OnInterstitialListener;
import com.unity3d.ads.android.IUnityAdsListener;
import com.unity3d.ads.android.UnityAds;
import com.vungle.publisher.EventListener;
import com.vungle.publisher.VunglePub;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

public class AppActivity extends Cocos2dxActivity
implements InappHelper.InappHelperListener, AdColonyHelper.AdColonyHelperListener, InappHelper.InappTransactionListener, IUnityAdsListener
{
    static final String TAG = "com.pelvevan.montessori";

    static {
        // The native cocos2d library must load before the activity creates its GL view.
        System.loadLibrary("cocos2dcpp");
    }
    /* SUPERSONIC */
    String appKey = "YOUR_SUPERSONIC_APP_KEY";

    /* VUNGLE */
    String vungleKey = "YOUR_VUNGLE_APP_ID";

    /* UNITY ADS */
    String unityKey = "YOUR_UNITY_ADS_GAME_ID";

    /* CHARTBOOST */
    String cbKey = "YOUR_CHARTBOOST_APP_ID";
    String cbSig = "YOUR_CHARTBOOST_APP_SIGNATURE";

//------------------------------ Billing library (in-app purchases) ------------------------------//
    private final static String sPublicKey = "YOUR_GOOGLE_PLAY_LICENSE_KEY";
    private GoogleBillingAssistant m_billingAssistant;
//------------------------------------------------------------------------------------------------//


//----------------------------------------- Adcolony -------------------------------------------//
    private final static String sAdColonyOptions = "version:2.1,store:google";
    private final static String sAdColonyAppId = "YOUR_ADCOLONY_APP_ID";
    private boolean mShouldRewardUser = false;
    private int mRewardAmount = 0;
    private boolean mShouldUpdateCandies = false;
    private String mInappId = null;
    private List<String> mRestoreInapps = new ArrayList<String>();
//--------------------------------------------------------------------------------------------//


//---------------------------- AdMob -----------------------------------------------//
    private final static String MY_AD_UNIT_ID = "YOUR_ADMOB_AD_UNIT_ID";
    private InterstitialAd interstitialAd;
    protected AdMobHelper mAdMobHelper;
    private AdListener mAdmobListener;
//--------------------------------------------------------------------------------------------------------//

//------------------------------ Priority ads ----------------------------------------------------------//
    private ArrayList<String> mPriorityArr;
    private int mCurrentPriorIndex;
    private boolean mPrior;
    private String mPrevAdName;
    private String mCurrentAdName;
//------------------------------------------------------------------------------------------------------//


    IabHelper mHelper;
    SSAPublisher ssaPub;


    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //----------------------------------------------------------------
        InappHelper.init(this);
        AdColonyHelper.init(this, this);
        /* VUNGLE */
        vunglePub.init(this, vungleKey);
        vunglePub.setEventListeners(vungleListener);
        /* UNITY ADS */
        UnityAds.init(this, unityKey, this);
        //-----------------------------------------------------------------

        m_billingAssistant = new GoogleBillingAssistant(false, this);
        // InappHelper.init() runs first, so the product list passed here is already in place.
        m_billingAssistant.onActivityCreate(
                this,
                sPublicKey,
                InappHelper.getInapps(),
                true);

        mAdMobHelper = new AdMobHelper(this);

        //-------------------------- SDK Initialization ------------------------------
        //Configure SDK
        AdColony.configure( this, sAdColonyOptions, sAdColonyAppId, AdColonyHelper.sAdColonyZones );

        //Availability listener, notified when videos become available
        AdColony.addAdAvailabilityListener( new AdColonyAdAvailabilityListener() {
            @Override
            public void onAdColonyAdAvailabilityChange( boolean available, String zone_id )
            {
                AdColonyHelper.setAdColonyAvailability(zone_id, available);
                Log.d(TAG, "adcolony avail change for zone:" + zone_id + " isAvail=" + available);
            }

            // This handler reports results for AdColony ads not started through
            // showAdColonyInterstitial(). Those ads carry their own listener.
            public void onAdColonyAdAttemptFinished( AdColonyAd ad )
            {
                if(!ad.shown()) {
                    adShowError();
                } else {
                    adShowedSuccess();
                }
            }

            public void onAdColonyAdStarted( AdColonyAd ad ) { }
        } );

        //Optional listener for V4VC
        AdColony.addV4VCListener( new AdColonyV4VCListener() {
            // Only records the reward. Nothing in this class reads mShouldRewardUser or
            // mRewardAmount.
            public void onAdColonyV4VCReward( AdColonyV4VCReward reward ) {
                if (reward.success()) {
                    mShouldRewardUser = true;
                    mRewardAmount = reward.amount();
                }
            }
        } );

        //Chartboost
        Chartboost.startWithAppId(this, cbKey, cbSig);
        Chartboost.setDelegate(cbDelegate);
        Chartboost.onCreate(this);

        //Supersonic
        String device_uuid = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        ssaPub = SSAFactory.getPublisherInstance(this);
        // The Android ID serves as the user id for Supersonic interstitials.
        ssaPub.initInterstitial(appKey, device_uuid, null, new OnInterstitialListener() {
            @Override
            public void onInterstitialInitSuccess() {
                Log.d(TAG, "supersonic interstitial init success");
            }

            @Override
            public void onInterstitialInitFail(String description) {
                Log.d(TAG, "supersonic interstitial init fail");
            }

            @Override
            public void onInterstitialAvailability(boolean available) {
                Log.d(TAG, "supersonic interstitial availability val:" + available);
            }

            @Override
            public void onInterstitialAdClicked() {
                Log.d(TAG, "supersonic ad clicked");
            }

            @Override
            public void onInterstitialAdClosed() {
                Log.d(TAG, "supersonic ad closed");
            }

            @Override
            public void onInterstitialShowFail(String description) {
                Log.d(TAG, "supersonic show failed: arg="+description);
                adShowError();
            }

            @Override
            public void onInterstitialShowSuccess() {
                Log.d(TAG, "supersonic show success");
                adShowedSuccess();
            }
        });

        // richmedia start
        PelveVanSdk.setContext(this);
        PelveVanSdk.enableSDKLogging();

        //Configure SDK
        PelveVanSdk.configure("YOUR_PELVEVAN_APP_ID", "YOUR_PELVEVAN_APP_SECRET");

        //Enable Push notification receiving
        PushService.getInstance().startSessionWithSenderId("YOUR_GCM_SENDER_ID");

        //Enable Rich media Control
        AMRichMedia.getInstance().startSession();

        Log.d("Montessori", "showing richmedia");

        //Show rich media in queue
        AMRichMedia.getInstance().show();
        //----------------------------------------------------------------

    }

    /**
     * Static, so the flag reflects the most recent pause or resume of any instance.
     */
    public static boolean mIsPaused = false;

    //------------------------------ Chartboost code ---------------------------------------//
    @Override
    protected void onStart() {
        super.onStart();
        Chartboost.onStart(this);
    }
    @Override
    protected void onStop() {
        super.onStop();
        Chartboost.onStop(this);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        Chartboost.onPause(this);

        //--------------------------------------------------------------
        if(ssaPub != null) ssaPub.onPause(this);
        AdColony.pause(); //--- AdColony
        vunglePub.onPause(); //--- VUNGLE
        //--------------------------------------------------------------
        mIsPaused = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        Chartboost.onResume(this);

        //--------------------------------------------------------------
        if(ssaPub != null) ssaPub.onResume(this);
        AdColony.resume( this ); //--- AdColony
        // Sends at most one pending purchase per resume. mInappId holds only the latest id, so a
        // second completion before a resume replaces the first.
        if(mShouldUpdateCandies)
        {
            Log.d(TAG, "tell about inapp to native");
            InappHelper.inappBought(mInappId);
            mShouldUpdateCandies = false;
            mInappId = null;
        }

        vunglePub.onResume(); //--- VUNGLE

        // Unity Ads is given the current activity on each resume, so it shows its ads over the
        // foreground instance.
        UnityAds.changeActivity(this); //--- UNITYADS

        //-----------------------------
        mIsPaused = false;
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
        PelveVanSdk.onDestroy(); /*-Richmedia*/
        Chartboost.onDestroy(this);
        if(ssaPub != null) ssaPub.release(this);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Every activity result is handed to the billing assistant. The super implementation is
        // not called.
        m_billingAssistant.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public Cocos2dxGLSurfaceView onCreateView() {
        final Cocos2dxGLSurfaceView glSurfaceView = new Cocos2dxGLSurfaceView(this);
        // create a stencil buffer
        glSurfaceView.setEGLConfigChooser(5, 6, 5, 0, 16, 8);
        return glSurfaceView;
    }

//--------------------------------------- Adcolony -----------------------------------------//
    @Override
    public void buyProduct(String inappId)
    {
        m_billingAssistant.startPurchaseInapp(inappId, this);
    }

    /* Vungle */
    final VunglePub vunglePub = VunglePub.getInstance();

    private final EventListener vungleListener = new EventListener() {
        @Override
        public void onAdEnd(boolean wasCallToActionClicked) {
            adShowedSuccess();
        }

        @Override
        public void onAdStart() {
        }

        @Override
        public void onAdPlayableChanged(boolean isAdPlayable) {
        }

        @Override
        public void onAdUnavailable(String reason) {
            adShowError();
        }

        @Override
        public void onVideoView(boolean isCompletedView, int watchedMillis, int videoDurationMillis) {
        }
    };

    /* UnityAds */
    public void onFetchCompleted() { }

    /**
     * Only reports a failure while a rotation is running. Otherwise a fetch failure would start
     * the AdMob fallback in adShowError().
     */
    public void onFetchFailed() {
        if(mPriorityArr != null) adShowError();
    }

    public void onHide() {
    }

    public void onShow() { }

    public void onVideoCompleted(String rewardItemKey, boolean skipped) {
        adShowedSuccess();
    }

    public void onVideoStarted() { }

    /* Chartboost */
    private ChartboostDelegate cbDelegate = new ChartboostDelegate() {

        /**
         * Called before requesting an interstitial via the Chartboost API server.
         * @param location The location for the Chartboost impression type.
         */
        @Override
        public boolean shouldRequestInterstitial(String location) {
            Log.d(TAG, "SHOULD REQUEST INTERSTITIAL '" + (location != null ? location : "null"));
            return true;
        }

        /**
         * Called before an interstitial will be displayed on the screen.
         * @param location The location for the Chartboost impression type.
         */
        @Override
        public boolean shouldDisplayInterstitial(String location) {
            Log.d(TAG, "SHOULD DISPLAY INTERSTITIAL '"+(location != null ? location : "null"));
            return true;
        }

        /**
         * Called when an interstitial has been received and cached.
         * @param location The location for the Chartboost impression type.
         */
        @Override
        public void didCacheInterstitial(String location) {
            Log.d(TAG, "DID CACHE INTERSTITIAL '"+(location != null ? location : "null"));
        }

        /**
         * Called when an interstitial has failed to come back from the server.
         * @param location The location for the Chartboost impression type.
         * @param error The reason for the error defined via a Chartboost.CBImpressionError
         */
        @Override
        public void didFailToLoadInterstitial(String location, CBError.CBImpressionError error) {
            Log.d(TAG, "DID FAIL TO LOAD INTERSTITIAL '"+(location != null ? location : "null")
                    +" Error: "+ error.name());
            adShowError();
        }

        /**
         * Called after an interstitial has been dismissed.
         * @param location The location for the Chartboost impression type.
         */
        @Override
        public void didDismissInterstitial(String location) {
            Log.d(TAG, "DID DISMISS INTERSTITIAL: "+(location != null ? location : "null"));
        }

        /**
         * Called after an interstitial has been closed.
         * @param location The location for the Chartboost impression type.
         */
        @Override
        public void didCloseInterstitial(String location) {
            Log.d(TAG, "DID CLOSE INTERSTITIAL: "+(location != null ? location : "null"));

        }

        /**
         * Called after an interstitial has been clicked.
         * @param location The location for the Chartboost impression type.
         */
        @Override
        public void didClickInterstitial(String location) {
            Log.d(TAG, "DID CLICK INTERSTITIAL: "+(location != null ? location : "null"));
        }

        /**
         * Called after an interstitial has been displayed on the screen.
         * @param location The location for the Chartboost impression type.
         */
        @Override
        public void didDisplayInterstitial(String location) {
            Log.d(TAG, "DID DISPLAY INTERSTITIAL: "+(location != null ? location : "null"));
            adShowedSuccess();
        }

        /**
         * Called before a MoreApps page is requested
         * @param location The location for the Chartboost impression type.
         */
         public boolean shouldRequestMoreApps(String location) {
            Log.d(TAG, "SHOULD REQUEST MORE APPS: "+(location != null ? location : "null"));
            return true;
        }

        /**
         * Called before a MoreApps page will be displayed on the screen
         * @param location The location for the Chartboost impression type.
         */
        public boolean shouldDisplayMoreApps(String location) {
            Log.d(TAG, "SHOULD DISPLAY MORE APPS: "+(location != null ? location : "null"));
            return true;
        }

        /**
         * Called after a MoreApps has failed
         * @param location The location for the Chartboost impression type.
         */
        public void didFailToLoadMoreApps(String location, CBError.CBImpressionError error) {
            Log.d(TAG, "DID FAIL TO LOAD MOREAPPS "+(location != null ? location : "null")
                    +" Error: "+ error.name());
            String toastString = "MORE APPS REQUEST FAILED - "+error.name();
            Toast toast = Toast.makeText(getApplicationContext(), toastString, Toast.LENGTH_SHORT);
            toast.show();
        }

        /**
         * Called when an MoreApps has been received and cached.
         * @param location The location for the Chartboost impression type.
         */
        public void didCacheMoreApps(String location) {
            Log.d(TAG, "DID CACHE MORE APPS: "+(location != null ? location : "null"));
        }

        /**
         * Called after a MoreApps page has been dismissed.
         * @param location The location for the Chartboost impression type.
         */
        public void didDismissMoreApps(String location) {
            Log.d(TAG, "DID DISMISS MORE APPS "+(location != null ? location : "null"));
        }

        /**
         * Called after a MoreApps page has been closed.
         * @param location The location for the Chartboost impression type.
         */
        public void didCloseMoreApps(String location) {
            Log.d(TAG, "DID CLOSE MORE APPS: "+(location != null ? location : "null"));
        }

        /**
         * Called after a MoreApps page has been clicked.
         * @param location The location for the Chartboost impression type.
         */
        public void didClickMoreApps(String location) {
            Log.d(TAG, "DID CLICK MORE APPS: "+(location != null ? location : "null"));
        }

        /**
         * Called after a MoreApps page has been displayed.
         * @param location The location for the Chartboost impression type.
         */
        public void didDisplayMoreApps(String location) {
            Log.d(TAG, "DID DISPLAY MORE APPS: "+(location != null ? location : "null"));
        }

        /**
         * Called if a click is not recorded for any reason
         * @param uri The full URL.
         * @param error The reason for the error defined via a Chartboost.CBClickError
         */
        @Override
        public void didFailToRecordClick(String uri, CBError.CBClickError error) {
            Log.d(TAG, "DID FAILED TO RECORD CLICK " + (uri != null ? uri : "null") + ", error: " + error.name());

            String toastString = "FAILED TO RECORD CLICK " + (uri != null ? uri : "null") + ", error: " + error.name();
            Toast toast = Toast.makeText(getApplicationContext(), toastString , Toast.LENGTH_SHORT);
            toast.show();
        }

        /**
         * Called before a rewarded video is about to be shown
         */
        @Override
        public boolean shouldDisplayRewardedVideo(String location) {
            Log.d(TAG, String.format("SHOULD DISPLAY REWARDED VIDEO: '%s'", location != null ? location : "null"));
            return true;
        }

        /**
         * Called when a rewarded video has been received and cached.
         * @param location The location for the Chartboost impression type.
         */
        @Override
        public void didCacheRewardedVideo(String location) {
            Log.d(TAG, String.format("DID CACHE REWARDED VIDEO: '%s'", location != null ? location : "null"));
        }

        /**
         * Called when a rewarded video has failed to come back from the server.
         * @param location The location for the Chartboost impression type.
         * @param error    The reason for the error defined via a Chartboost.CBImpressionError
         */
        @Override
        public void didFailToLoadRewardedVideo(String location, CBError.CBImpressionError error) {
            Log.d(TAG, String.format("DID FAIL TO LOAD REWARDED VIDEO: '%s', Error:  %s", location != null ? location : "null", error.name()));
                    Toast toast = Toast.makeText(getApplicationContext(), String.format("DID FAIL TO LOAD REWARDED VIDEO '%s' because %s", location, error.name()), Toast.LENGTH_SHORT);
            toast.show();
        }

        /**
         * Called after a video has been dismissed.
         * @param location The location for the Chartboost impression type.
         */
        @Override
        public void didDismissRewardedVideo(String location) {
            Log.d(TAG, String.format("DID DISMISS REWARDED VIDEO '%s'", location != null ? location : "null"));
        }

        /**
         * Called after a video has been closed.
         * @param location The location for the Chartboost impression type.
         */
        @Override
        public void didCloseRewardedVideo(String location) {
            Log.d(TAG, String.format("DID CLOSE REWARDED VIDEO '%s'", location != null ? location : "null"));
        }

        /**
         * Called after a video has been clicked.
         * @param location The location for the Chartboost impression type.
         */
        @Override
        public void didClickRewardedVideo(String location) {
            Log.d(TAG, String.format("DID CLICK REWARDED VIDEO '%s'", location != null ? location : "null"));
        }

        /**
         * Called after a video has completed and the user should be rewarded.
         * @param location The location for the Chartboost impression type.
         */
        @Override
        public void didCompleteRewardedVideo(String location, int reward) {
            Log.d(TAG, String.format("DID COMPLETE REWARDED VIDEO '%s' FOR REWARD %d", location != null ? location : "null", reward));
        }

        /**
         * Called after a video has been displayed on the screen.
         * @param location The location for the Chartboost impression type.
         */
        @Override
        public void didDisplayRewardedVideo(String location) {
            Log.d(TAG, String.format("DID DISPLAY REWARDED VIDEO: '%s'", location != null ? location : "null"));
        }

        @Override
        public void willDisplayVideo(String location) {
            Log.d(TAG, String.format("WILL DISPLAY VIDEO '%s", location));
        }
    };

    /**
     * Names must match the strings tested in showInterstitialForType(). A new list is returned on
     * each call, so callers may change it freely.
     */
    public static List<String> getFullscreenNames()
    {
        List<String> keys = new ArrayList<String>();
        keys.add("adcolony");
        keys.add("vungle");
        keys.add("admob");
        keys.add("unityads");
        keys.add("supersonic");
        keys.add("chartboost");
        return keys;
    }

    @Override
    public void showInterstitialVideo()
    {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // A fresh copy is made for each request, because the rotation removes entries as
                // networks fail. It runs on the UI thread, so the rotation state is only touched
                // from there by this path.
                mPriorityArr = new ArrayList<String>(getFullscreenNames());
                showAd();
            }
        });
    }

    /**
     * Runs one step of the ad rotation over mPriorityArr. It ends the sequence through
     * AdColonyHelper.videoHasEnded() when no rotation is active, or when every network has been
     * removed, clearing the rotation as adShowedSuccess() does. It picks at random, drawing the
     * network that last showed successfully only when it is the last one left, so the same network
     * is not shown twice in a row while another can be tried.
     */
    public void showAd(){
        if(mPriorityArr == null)
        {
            AdColonyHelper.videoHasEnded();
            return;
        }
        // Networks whose show call returns false are removed on the spot and another is drawn. A
        // network that returns true but fails later is removed in adShowError() instead.
        // pick random networks (the previous one only when it is the last left) until one starts showing
        while(mPriorityArr.size() > 0)
        {
            Random rand = new Random();
            int new_ad_index = rand.nextInt(mPriorityArr.size());
            if(mPriorityArr.size() == 1 || !mPriorityArr.get(new_ad_index).equalsIgnoreCase(mPrevAdName))
            {
                mCurrentPriorIndex = new_ad_index;
                Log.d(TAG, "try to show "+mPriorityArr.get(mCurrentPriorIndex)+" arr size = "+mPriorityArr.size());
                boolean result = showInterstitialForType(mPriorityArr.get(mCurrentPriorIndex));
                // Removal shifts the later elements down, so mCurrentPriorIndex stays valid
                // only until the next draw sets it again.
                if(!result) mPriorityArr.remove(mCurrentPriorIndex);
                if(result) return;
            }
        }
        mPriorityArr = null;
        AdColonyHelper.videoHasEnded();
    }

    /**
     * Ends the rotation: clearing mPriorityArr makes later stray callbacks take the null branches
     * in showAd() and adShowError(). The network name is remembered so the next rotation avoids
     * it.
     */
    public void adShowedSuccess()
    {
        mPriorityArr = null;
        mCurrentPriorIndex = 0;
        mPrevAdName = mCurrentAdName;
        AdColonyHelper.videoHasEnded();
    }

    /**
     * Failure path shared by every network callback. Inside a rotation it drops the network at
     * mCurrentPriorIndex and tries another. With no rotation active (mPriorityArr is null) it
     * falls back to a direct AdMob request, and a failure of that fallback ends the sequence.
     */
    public void adShowError()
    {
        if(mPriorityArr == null)
        {
            Log.d(TAG, "ads array null!!");
            if("admob".equalsIgnoreCase(mCurrentAdName)) AdColonyHelper.videoHasEnded();
            else showInterstitialForType("admob");
            return;
        }

        Log.d(TAG, "error showing "+mCurrentAdName);
        // This relies on mCurrentPriorIndex still pointing at the network that just failed. Any
        // change to the list between the show attempt and this callback would make it remove the
        // wrong entry.
        mPriorityArr.remove(mCurrentPriorIndex);
        showAd();
    }

    /**
     * Sets mCurrentAdName before dispatching, so the error and success handlers can tell which
     * network was tried. An unknown type returns false, and showAd() then drops it like any other
     * failure.
     */
    public boolean showInterstitialForType(final String type)
    {
        boolean ret = false;

        Log.d(TAG, "interstitial type:"+type);
        mCurrentAdName = type;


        if(type.equalsIgnoreCase("adcolony")) ret = showAdColonyInterstitial();
        else if(type.equalsIgnoreCase("admob")) ret = showAdMobInterstitial();
        else if(type.equalsIgnoreCase("vungle")) ret = showVungleInterstitial();
        else if(type.equalsIgnoreCase("unityads")){ret = showUnityInterstitial();}
        else if(type.equalsIgnoreCase("supersonic")){ ret = showSupersonicInterstitial();}
        else if(type.equalsIgnoreCase("chartboost")){ret = showChartboostInterstitial();}
        else Log.d(TAG, "unknown ads type="+type);

        return ret;

    }

    /**
     * Always reports success. The real outcome comes through cbDelegate: didDisplayInterstitial
     * counts as success and didFailToLoadInterstitial as failure.
     */
    public boolean showChartboostInterstitial()
    {
        Chartboost.cacheInterstitial("Game Screen");
        Chartboost.showInterstitial("Game Screen");
        return true;
    }

    /**
     * Returns false when nothing is cached, so showAd() can move on at once without waiting for a
     * callback.
     */
    public boolean showSupersonicInterstitial()
    {
        boolean available = ssaPub.isInterstitialAdAvailable();

        if(available){
            ssaPub.showInterstitial();
        }
        return available;
    }

    /**
     * Returns true only when a zone exists, its status is "loading" or "active", and the ad
     * reports ready. Every other case returns false so the rotation can move on.
     */
    public boolean showAdColonyInterstitial()
    {
        String zone = AdColonyHelper.getAvailableInterstitialZone();
        boolean ret = false;

        if(zone != null)
        {
            String state = AdColony.statusForZone( zone );
            if ( state.equalsIgnoreCase( "loading" ) || state.equalsIgnoreCase( "active" ) ) {
                AdColonyVideoAd ad = new AdColonyVideoAd( zone ).withListener( new AdColonyAdListener() {
                    @Override
                    public void onAdColonyAdAttemptFinished( AdColonyAd ad )
                    {
                        Log.d(TAG, "ad colony attempt finished");
                        if(ad != null) {
                            // Both a no-fill and a not-shown result count as failures.
                            if(ad.notShown() || ad.noFill()) {
                                Log.d(TAG, "AdColony error");
                                adShowError();
                            } else {
                                Log.d(TAG, "AdColony success");
                                adShowedSuccess();
                            }
                        } else {
                            Log.d(TAG, "AdColony error");
                            adShowError();
                        }

                    }

                    public void onAdColonyAdStarted(AdColonyAd ad) {}
                } );
                if(ad.isReady()) {
                    ad.show();
                    ret = true;
                }

            } else {
                //Zone is in an unavailable state.  Proceed assuming there is no video available.
                Log.d(TAG, "ad colony no avail zones");
            }
        }

        return ret;
    }

    /**
     * A new InterstitialAd is built on every call. The call returns true right away, and the
     * result arrives later: onAdLoaded shows the ad, a load failure goes to adShowError(), and
     * closing goes to adShowedSuccess().
     */
    public boolean showAdMobInterstitial()
    {
        // Create the InterstitialAd and set the adUnitId.
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(MY_AD_UNIT_ID);

        mAdmobListener = new AdListener() {
            @Override
            public void onAdLoaded() {
                if (interstitialAd.isLoaded()) {
                    interstitialAd.show();
                }
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                adShowError();
            }

            @Override
            public void onAdClosed() {
                Log.d(TAG, "Admob closed");
                adShowedSuccess();
            }
        };

        interstitialAd.setAdListener(mAdmobListener);

        // Begin loading your interstitial.
        AdRequest adRequest = new AdRequest.Builder().build();
        interstitialAd.loadAd(adRequest);

        return true;
    }

    /**
     * Both Unity Ads checks must pass before show() is called.
     */
    public boolean showUnityInterstitial()
    {
        boolean ret = false;
        if(UnityAds.canShow() && UnityAds.canShowAds()){
            ret = true;
            UnityAds.show();
        }

        return ret;
    }

    /**
     * Always reports success. Vungle reports the outcome through vungleListener: onAdEnd counts as
     * success and onAdUnavailable as failure.
     */
    public boolean showVungleInterstitial()
    {
        vunglePub.playAd();
        return true;
    }

    /**
     * Only sets flags here. The native side is told in onResume(), after the purchase screen has
     * returned control to this activity.
     */
    @Override
    public void inappTransactionComplete(String inappId) {
        mShouldUpdateCandies = true;
        mInappId = inappId;
        Log.d(TAG, "inapp transaction complete "+inappId);
    }

    @Override
    public void inappRestoreComplete(List<String> inappIds) {
        // The caller's list is kept and then cleared, so the caller sees it emptied after this
        // returns. An empty list does nothing.
        mRestoreInapps = inappIds;
        if(mRestoreInapps.size() > 0)
        {

            for (String inappId : mRestoreInapps){

                Log.d(TAG, "restored inapp "+inappId);
                InappHelper.inappBought(inappId);
            }

            mRestoreInapps.clear();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch(keyCode)
        {
            case KeyEvent.KEYCODE_BACK:
                // Back ends the process at once, and the activity is not kept in the background.
                // super.onKeyDown is not reached for this key.
                finish();
                System.exit(0);
                break;
        }

        return super.onKeyDown(keyCode, event);
    }
}

/*
 * Shows one banner full screen and reports how the user left it. The banner id comes from the
 * launching intent's "bannerContentId" extra, and the picture is a PNG in the SDK cache directory
 * whose name joins that id with the current orientation; it is reloaded whenever the configuration
 * changes. The close button and the back key broadcast an intent with closeButton true, and a tap
 * on the image broadcasts one with closeButton false. Both carry bannerId, use the app's package
 * name as action, and then finish the activity.
 */
package com.pelvevan.sdk.richmedia;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.pelvevan.sdk.general.AMLogger;
import com.pelvevan.sdk.general.PelveVanSdk;

/**
 * AMRichMediaActivity is internal class for show richmedia banners. Banner represented like
 * rectangular ImageView, close ImageButton and FramerLayouts.
 */
public class AMRichMediaActivity extends Activity {


    private static final String TAG = "AM_RichMediaActivity";
    /**
     * int representation of android version codes
     */
    private static final int JELLY_BEAN = 16;
    /**
     * Created in generateRichMediaLayout and null before it, so initImage and onDestroy must only
     * run after the layout is built.
     */
    private ImageView imageView;
    private FrameLayout imageContainer;
    /**
     * Stays 0 when the intent or its extras are missing, and the image lookup then uses id 0.
     */
    private int currentBannerContentId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before updateUI, because the image file name is built from the banner id read
        // here.
        init();
        // Must run before updateUI, because initImage writes into the imageView created by the
        // layout.
        setContentView(generateRichMediaLayout());
        Configuration config = getResources().getConfiguration();
        updateUI(config);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Loads the image matching the new orientation; when the system recreates the activity
        // instead, onCreate does the same work.
        updateUI(newConfig);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is consumed by returning true after the close broadcast; every other key
        // gets the default handling.
        boolean result = true;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                sendCloseButtonIntent();
                break;
            default:
                result = super.onKeyDown(keyCode, event);
                break;
        }
        return result;
    }

    @Override
    protected void onDestroy() {
        // Drops the bitmap reference before the view goes away.
        this.imageView.setImageBitmap(null);
        this.imageView.destroyDrawingCache();
        super.onDestroy();
    }

    /**
     * Receipt intent in which get {@link this.currentBannerContentId}.
     */
    private void init() {
        Intent intent = getIntent();
        if (intent == null) {
            AMLogger.e(TAG, "Intent is null");
        } else {
            Bundle extras = intent.getExtras();
            if (extras == null) {
                AMLogger.e(TAG, "Bundle is null");
            } else {
                // getInt returns 0 when the key is absent.
                currentBannerContentId = extras.getInt("bannerContentId");
                AMLogger.d(TAG, "currentBannerContentId: " + currentBannerContentId);
            }
        }
    }

    /**
     * Set image data from file depends on current orientation.
     *
     * @param orientation current device orientation
     */
    private void initImage(String orientation) {
        // For banner 42 in portrait this gives "42_portrait_.png"; an orientation that is neither
        // portrait nor landscape gives "42_empty_.png".
        String fileName = String.format("%d_%s_.png", this.currentBannerContentId, orientation);
        String pathFile = PelveVanSdk.getCacheDirectory() + "/" + fileName;
        // decodeFile returns null when the file is missing or cannot be decoded, and the view then
        // shows no image.
        Bitmap bmp = BitmapFactory.decodeFile(pathFile);

        // Clears the previous orientation's bitmap before setting the new one.
        imageView.setImageBitmap(null);
        imageView.destroyDrawingCache();
        imageView.setImageBitmap(bmp);
        AMLogger.d(TAG, "fileName: " + fileName);
    }

    /**
     * Select image orientation drawable
     *
     * @param config new device configuration
     */
    private void updateUI(Configuration config) {
        // Kept when the orientation is neither portrait nor landscape, such as undefined.
        String drawableResourceOrientation = "empty";

        /* Portrait mode */
        if (config.orientation == Configuration.ORIENTATION_PORTRAIT)
            drawableResourceOrientation = "portrait";

            /* Landscape mode */
        else if (config.orientation == Configuration.ORIENTATION_LANDSCAPE)
            drawableResourceOrientation = "landscape";

        initImage(drawableResourceOrientation);
    }

    /**
     * Generate program view layout.
     *
     * @return View main View layout
     */
    @TargetApi(JELLY_BEAN)
    private View generateRichMediaLayout() {
        FrameLayout.LayoutParams richMediaContainerLayoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);


        FrameLayout richMediaContainer = new FrameLayout(this);
        richMediaContainer.setLayoutParams(richMediaContainerLayoutParams);

        // ImageContainer layout params.
        FrameLayout.LayoutParams imageContainerLayoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        // The container wraps the image, so the close button is placed against the image bounds
        // rather than the screen.
        imageContainerLayoutParams.gravity = Gravity.CENTER;

        // ImageContainer (it has ImageView, close button)
        this.imageContainer = new FrameLayout(this);
        this.imageContainer.setLayoutParams(imageContainerLayoutParams);


        // Image for portrait mode params.
        FrameLayout.LayoutParams portraitImageLayoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        portraitImageLayoutParams.gravity = Gravity.CENTER;


        imageView = new ImageView(this);
        imageView.setLayoutParams(portraitImageLayoutParams);
        // CENTER_INSIDE only scales down, and adjustViewBounds keeps the view at the image's
        // aspect ratio.
        imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        imageView.setAdjustViewBounds(true);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendOpenAppIntent();
            }
        });

        FrameLayout.LayoutParams closeButtonLayoutParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // Puts the close button in the top end corner, over the image.
        closeButtonLayoutParams.gravity = Gravity.END | Gravity.TOP;

        ImageButton closeImageButton = new ImageButton(this);
        closeImageButton.setLayoutParams(closeButtonLayoutParams);
        closeImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendCloseButtonIntent();
            }
        });

        // The close button picture is decoded from the byte array held by CloseButton, not from a
        // resource.
        Bitmap closeButtonBitmap = BitmapFactory.decodeByteArray(CloseButton.array, 0, CloseButton.array.length);
        BitmapDrawable closeButtonDrawable = new BitmapDrawable(getResources(), closeButtonBitmap);

        // setBackground exists only from API 16, so older devices use setBackgroundDrawable; the
        // TargetApi annotation covers this branch.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            closeImageButton.setBackground(closeButtonDrawable);
        } else {
            closeImageButton.setBackgroundDrawable(closeButtonDrawable);
        }

        this.imageContainer.addView(imageView);
        this.imageContainer.addView(closeImageButton);
        richMediaContainer.addView(imageContainer);

        return richMediaContainer;
    }

    private void closeActivity() {
        finish();
    }

    /**
     * Send intent when pressed native close button or backbutton.
     */
    private void sendCloseButtonIntent() {
        String packageName = this.getPackageName();
        AMLogger.d(TAG, "create intent for packageName: " + packageName);
        Intent hostActivityOpen = new Intent();
        // The action is the app's package name; the extras tell a close (true) from a tap (false)
        // and name the banner.
        hostActivityOpen.setAction(packageName);
        Bundle extras = new Bundle();
        extras.putBoolean("closeButton", true);
        extras.putInt("bannerId", currentBannerContentId);

        hostActivityOpen.putExtras(extras);
        sendBroadcast(hostActivityOpen);

        // The broadcast is sent first, so it goes out even though the activity finishes right
        // after.
        this.closeActivity();
    }

    /**
     * Send intent when pressed on banner view.
     */
    private void sendOpenAppIntent() {
        String packageName = this.getPackageName();
        AMLogger.d(TAG, "create intent for packageName: " + packageName);

        Intent hostActivityOpen = new Intent();
        hostActivityOpen.setAction(packageName);
        Bundle extras = new Bundle();
        // False marks a tap on the banner image rather than a close.
        extras.putBoolean("closeButton", false);
        extras.putInt("bannerId", currentBannerContentId);

        hostActivityOpen.putExtras(extras);

        sendBroadcast(hostActivityOpen);
        this.closeActivity();
    }
}

package com.google.android.gms.ads;

/**
 * Stand-in for the Google Mobile Ads SDK's ad request.
 */
public class AdRequest {

    /** The ad request succeeded, but no ad was returned for lack of ad inventory. */
    public static final int ERROR_CODE_NO_FILL = 3;

    public static class Builder {

        public AdRequest build() {
            return new AdRequest();
        }
    }
}

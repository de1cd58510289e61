package com.chartboost.sdk.Model;

/**
 * Stand-in for the Chartboost SDK's error types.
 */
public class CBError {

    /**
     * Only NO_AD_FOUND here, while Chartboost defines many more impression and click errors.
     */
    public enum CBImpressionError {
        NO_AD_FOUND
    }

    public enum CBClickError {
    }
}

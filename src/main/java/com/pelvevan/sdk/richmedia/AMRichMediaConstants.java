package com.pelvevan.sdk.richmedia;

public interface AMRichMediaConstants {

    /**
     * Name of file to save settings related to AMRichmedia
     */
    String kAMRichMediaKey = "AMRichMediaKey";
    /**
     * Preferences key for shown banners
     */
    String kAMRichMediaShownBannersKey = "kAMRichMediaShownBannersKey";
    /**
     * Preferences key for clicked banners
     */
    String kAMRichMediaClickedBannersKey = "kAMRichMediaClickedBannersKey";
    /**
     * Key for the track install flag
     */
    String kAMTrackInstallKey = "kAMTrackInstallKey";
}

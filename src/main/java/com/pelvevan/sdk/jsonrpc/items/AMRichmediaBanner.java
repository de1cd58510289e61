/*
 * Holds one rich-media banner entry as filled in by Gson from a JSON response. Field names double
 * as JSON keys, except packageName, which is read from the key bundleId. The fields are exposed
 * through getters, and only language can be set afterwards. imagesExists links the banner to the
 * SDK cache folder by looking for two orientation images named after bannerContentId, so those
 * files must already be cached under that naming before it reports true.
 */
package com.pelvevan.sdk.jsonrpc.items;

import com.pelvevan.sdk.general.PelveVanSdk;
import com.google.gson.JsonElement;
import com.google.gson.annotations.SerializedName;

import java.io.File;
import java.net.URL;

public class AMRichmediaBanner {
    private int bannerContentId;
    private int bannerType;
    private String hyperlink;
    /**
     * The only field with a setter, and the only one left out of toString.
     */
    private String language;
    private int priority;
    @SerializedName("bundleId")
    private String packageName;
    private URL redirectUrl;
    private boolean showOnce;
    private DateRangeItem dateRange;
    /**
     * Kept as an untyped JsonElement, so any JSON shape is accepted without a matching class; the
     * sample reply uses an empty array.
     */
    private JsonElement timeToShow;
    private ContentUrlItem contentUrl;

    public int getBannerContentId() {
        return bannerContentId;
    }

    public String getHyperlink() {
        return hyperlink;
    }

    public int getBannerType() {
        return bannerType;
    }

    public int getPriority() {
        return priority;
    }

    public String getPackageName() {
        return packageName;
    }

    public URL getRedirectUrl() {
        return redirectUrl;
    }

    public boolean isShowOnce() {
        return showOnce;
    }

    public DateRangeItem getDateRange() {
        return dateRange;
    }

    public JsonElement getTimeToShow() {
        return timeToShow;
    }

    public ContentUrlItem getContentUrl() {
        return contentUrl;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getLanguage() {
        return language;
    }

    /**
     * Returns true only when both the portrait and landscape PNGs are present as regular files in
     * the cache folder. For bannerContentId 775 these are 775_portrait_.png and
     * 775_landscape_.png. A missing file, or a directory with either name, makes the result false.
     */
    public boolean imagesExists() {
        boolean result1 = false;
        boolean result2 = false;
        String cacheFolderPath = PelveVanSdk.getCacheDirectory();

        File portraitCacheFile = new File(cacheFolderPath, bannerContentId + "_portrait_.png");
        if (portraitCacheFile.exists() && portraitCacheFile.isFile()) {
            result1 = true;
        }

        File landscapeCacheFile = new File(cacheFolderPath, bannerContentId + "_landscape_.png");
        if (landscapeCacheFile.exists() && landscapeCacheFile.isFile()) {
            result2 = true;
        }

        return result1 && result2;
    }

    @Override
    public String toString() {
        return "AMRichmediaBanner{" +
                "  priority=" + priority +
                ", bannerType=" + bannerType +
                ", bannerContentId=" + bannerContentId +
                ", showOnce=" + showOnce +
                ", hyperlink='" + hyperlink + '\'' +
                ", packageName='" + packageName + '\'' +
                ", redirectUrl='" + redirectUrl + '\'' +
                ", dateRange=" + dateRange +
                ", timeToShow=" + timeToShow +
                ", contentUrl=" + contentUrl +
                '}';
    }
}

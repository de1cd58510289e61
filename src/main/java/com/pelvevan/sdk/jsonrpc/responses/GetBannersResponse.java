package com.pelvevan.sdk.jsonrpc.responses;

import com.pelvevan.sdk.jsonrpc.items.AMRichmediaBanner;

import java.util.List;

/**
 * Gson-mapped result of richmedia.getBanners: the banners and the source of the server's
 * chooseBannerFunc.
 */
public class GetBannersResponse {
    private List<AMRichmediaBanner> banners;
    /**
     * JavaScript source of chooseBannerFunc. toString leaves it out, so logs show only the
     * banners.
     */
    private String func;

    /**
     * Null when the reply has no banners key.
     */
    public List<AMRichmediaBanner> getBanners() {
        return banners;
    }

    public String getFunc() {
        return func;
    }

    @Override
    public String toString() {
        return "GetBannersResponse{banners=" + banners + "}";
    }
}

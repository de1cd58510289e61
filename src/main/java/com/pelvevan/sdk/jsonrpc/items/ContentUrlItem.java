package com.pelvevan.sdk.jsonrpc.items;

/**
 * Gson-mapped image addresses of a banner, one per orientation.
 */
public class ContentUrlItem {
    /**
     * Gson fills these by field name; an orientation missing from the reply stays null.
     */
    private String portrait;
    private String landscape;

    public String getPortrait() {
        return portrait;
    }

    public String getLandscape() {
        return landscape;
    }

    @Override
    public String toString() {
        return "ContentUrlItem{portrait='" + portrait + "', landscape='" + landscape + "'}";
    }
}

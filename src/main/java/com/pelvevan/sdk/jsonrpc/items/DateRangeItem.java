package com.pelvevan.sdk.jsonrpc.items;

/**
 * Gson-mapped date range of a banner, as the server writes it.
 */
public class DateRangeItem {
    /**
     * Kept as the server's strings. Nothing here parses or checks them.
     */
    private String start;
    private String end;

    @Override
    public String toString() {
        return "DateRangeItem{start='" + start + "', end='" + end + "'}";
    }
}

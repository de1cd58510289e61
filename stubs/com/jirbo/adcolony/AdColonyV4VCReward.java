package com.jirbo.adcolony;

/**
 * Stand-in for the AdColony SDK's video-for-virtual-currency reward: none is ever earned here.
 */
public class AdColonyV4VCReward {

    public boolean success() {
        return false;
    }

    public int amount() {
        return 0;
    }
}

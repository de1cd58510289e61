package com.jirbo.adcolony;

/**
 * Stand-in for the AdColony SDK's ad: none is ever shown or filled here.
 */
public class AdColonyAd {

    public boolean shown() {
        return false;
    }

    public boolean notShown() {
        return true;
    }

    public boolean noFill() {
        return true;
    }
}

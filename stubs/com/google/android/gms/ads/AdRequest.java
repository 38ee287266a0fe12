/*
 * Stand-in for the ad service's request. The ad service is not rebuilt here: the request carries
 * nothing, and AdView sends it nowhere.
 */
package com.google.android.gms.ads;

public class AdRequest {

    public static class Builder {

        public Builder setRequestAgent(String requestAgent) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}

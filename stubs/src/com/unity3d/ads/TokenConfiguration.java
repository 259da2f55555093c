/* Stand-in for the Unity Ads SDK, which is not served here: only the members this project calls, no network. */
package com.unity3d.ads;

public class TokenConfiguration {
    private final AdFormat adFormat;

    public TokenConfiguration(AdFormat adFormat) {
        this.adFormat = adFormat;
    }

    public AdFormat getAdFormat() {
        return adFormat;
    }
}

/* Stand-in for the Unity Ads SDK, which is not served here: only the members this project calls, no network. */
package com.unity3d.ads;

public class UnityAdsLoadOptions {
    String adMarkup;
    String objectId;

    public void setAdMarkup(String adMarkup) {
        this.adMarkup = adMarkup;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }
}

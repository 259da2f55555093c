/* Stand-in for the Unity Ads SDK, which is not served here: only the members this project calls, no network. */
package com.unity3d.ads;

public class UnityAdsShowOptions {
    String objectId;

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }
}

/* Stand-in for the Unity Ads SDK, which is not served here: only the members this project calls, no network. */
package com.unity3d.ads;

public enum AdFormat {
    REWARDED
}

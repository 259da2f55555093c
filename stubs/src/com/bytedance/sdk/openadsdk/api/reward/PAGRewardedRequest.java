/* Stand-in for the Pangle SDK, which is not served here: only the members this project calls, no network. */
package com.bytedance.sdk.openadsdk.api.reward;

public class PAGRewardedRequest {
    String adString;

    public void setAdString(String adString) {
        this.adString = adString;
    }
}

/* Stand-in for the Pangle SDK, which is not served here: only the members this project calls, no network. */
package com.bytedance.sdk.openadsdk.api.reward;

public class PAGRewardItem {
    final int rewardAmount;
    final String rewardName;

    PAGRewardItem(int rewardAmount, String rewardName) {
        this.rewardAmount = rewardAmount;
        this.rewardName = rewardName;
    }
}

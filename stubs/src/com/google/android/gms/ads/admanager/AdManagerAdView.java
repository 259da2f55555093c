/* Stand-in for Google Mobile Ads, which is not served here: only the members this project calls, no network. */
package com.google.android.gms.ads.admanager;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.TextView;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.LoadAdError;

/** A banner placeholder: a solid box with a word on it, shown once loaded. */
public class AdManagerAdView extends TextView {
    private String adUnitId;
    private AdSize adSize;
    private AdListener adListener;
    private boolean destroyed;

    public AdManagerAdView(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
        setBackgroundColor(Color.rgb(255, 193, 7));
        setTextColor(Color.BLACK);
        setText("Ad");
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public AdSize getAdSize() {
        return adSize;
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public AdListener getAdListener() {
        return adListener;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    /** Loads for an ad unit id that starts with '/', fails with code 1 otherwise. */
    public void loadAd(AdManagerAdRequest request) {
        String id = adUnitId;
        new Handler(Looper.getMainLooper()).post(() -> {
            AdListener listener = adListener;
            if (destroyed || listener == null) {
                return;
            }
            if (id != null && id.startsWith("/")) {
                if (adSize != null) {
                    float density = getResources().getDisplayMetrics().density;
                    setMinimumWidth((int) (adSize.getWidth() * density));
                    setMinimumHeight((int) (adSize.getHeight() * density));
                }
                listener.onAdLoaded();
            } else {
                listener.onAdFailedToLoad(new LoadAdError(1, "Invalid ad unit id: " + id));
            }
        });
    }

    /** Grey while paused, amber again once resumed; the word stays black on both. */
    public void pause() {
        setBackgroundColor(Color.LTGRAY);
    }

    public void resume() {
        setBackgroundColor(Color.rgb(255, 193, 7));
    }

    public void destroy() {
        destroyed = true;
        adListener = null;
    }
}

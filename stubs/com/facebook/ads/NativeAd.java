package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for Audience Network's native ad (ad service, not served here). A load gives a
 * placeholder ad at once; a registered view reports its impression and its clicks. It advertises no
 * package here.
 */
public class NativeAd implements Ad {
    private static final AtomicInteger COUNTER = new AtomicInteger();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private final String placementId;
    private String id;
    private AdListener listener;
    private List<View> views = Collections.emptyList();

    public NativeAd(Context context, String placementId) {
        this.placementId = placementId;
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    /**
     * The load here always succeeds with a made-up id of the form placement#counter, and onError
     * is never called. Audience Network fetches from the network and can report an error, such as
     * no fill.
     */
    public void loadAd() {
        id = placementId + "#" + COUNTER.incrementAndGet();
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onAdLoaded(NativeAd.this);
                }
            }
        });
    }

    public String getId() {
        return id;
    }

    public String getAdPackageName() {
        return "";
    }

    public void unregisterView() {
        for (View view : views) {
            view.setOnClickListener(null);
        }
        views = Collections.emptyList();
    }

    public void registerViewForInteraction(View view) {
        registerViewForInteraction(view, Collections.singletonList(view));
    }

    public void registerViewForInteraction(View view, List<View> clickableViews) {
        views = clickableViews;
        for (View clickable : clickableViews) {
            clickable.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onAdClicked(NativeAd.this);
                    }
                }
            });
        }
        // The impression is reported once the caller had the chance to set its listener.
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onLoggingImpression(NativeAd.this);
                }
            }
        });
    }

    @Override
    public void destroy() {
        unregisterView();
        listener = null;
    }
}

/*
 * Singleton that preloads a MoPub banner into an off-screen card view and later slides the card
 * into a container. loadCard inflates a hidden card, sets up the banner with size extras and a
 * cover-resizing listener, and starts loading. When the banner arrives it becomes the card's only
 * child, and the card is attached at once if a container remembered by attachToContainer still
 * exists. Because attachToContainer remembers its container either way, it works whether it is
 * called before or after the load finishes. reset, removeCard and destroyBanner drop the card and
 * banner, so the next loadCard builds them again.
 */
package com.dralavia.ads;

import android.animation.Animator;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.cc.promote.cover.CoverSizeListener;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubView;
import com.dralavia.beautyselfiecamera.R;
import com.dralavia.common.DisplayUtil;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

/**
 * 原生卡片
 */
public class NativeCardAdManager {

    /**
     * Created lazily under the class lock in getInstance.
     */
    private static NativeCardAdManager instance;
    private boolean attached;
    private boolean loadFailed;
    /**
     * Weak, so a remembered container can still be collected; onBannerLoaded reads it to attach a
     * late-arriving ad.
     */
    private WeakReference<ViewGroup> containerRef;
    private Context context;
    private ViewGroup cardView;
    private MoPubView bannerView;

    public static synchronized NativeCardAdManager getInstance() {
        if (instance == null) {
            instance = new NativeCardAdManager();
        }
        return instance;
    }

    public synchronized void loadCard(Context context) {
        try {
            // A built card is reused unless the last banner load failed; a failed or cleared state
            // falls through to a fresh build.
            if (cardView != null && !loadFailed) {
                Log.d("TargetCard", "adView is not null,and load success, skip");
                // already loaded
                return;
            }
            if (context == null) {
                Log.d("TargetCard", "context is null");
                return;
            }
            this.context = context;
            // Tears down the previous card and banner; destroyBanner also clears loadFailed and
            // attached.
            reset();

            cardView = (ViewGroup) LayoutInflater.from(context)
                    .inflate(R.layout.native_card_cache_layout, null);
            // Kept invisible until attachToContainer fades it in.
            cardView.setVisibility(View.INVISIBLE);

            bannerView = new MoPubView(context);
            bannerView.setAdUnitId("5c486f9297a8477091dc9e5d5f20d1ad");

            Map<String, Object> extrasParam = new HashMap<>();
            extrasParam.put("adHeight", ViewGroup.LayoutParams.WRAP_CONTENT);

            // Screen width in dp, e.g. 1080 px at density 3 gives 360.
            int width = (int) (context.getResources()
                    .getDisplayMetrics().widthPixels / context.getResources()
                    .getDisplayMetrics().density);
            // Height is 8/9 of the width with a floor of 250: a width of 360 gives 320, while 270
            // gives 240, which is raised to 250.
            int height = width * 8 / 9;
            if (height < 250) {
                height = 250;
            }
            extrasParam.put("expressWidth", width);
            extrasParam.put("expressHeight", height);
            extrasParam.put("LayoutId", R.layout.native_card_layout);
            extrasParam.put("adLoadCover", true);
            extrasParam.put("adMopubId", "5c486f9297a8477091dc9e5d5f20d1ad");

            extrasParam.put("coverSizeListener", new CoverSizeListener() {
                @Override
                public void onCoverSizeChanged(ImageView cover,
                                               int width, int height) {
                    resizeCover(cover);

                }
            });

            bannerView.setLocalExtras(extrasParam);
            bannerView.setBannerAdListener(new MoPubView.BannerAdListener() {
                @Override
                public void onBannerLoaded(MoPubView banner) {
                    Log.d("TargetCard", "Mopub ad load success");
                    // The card was removed while this banner loaded: the next loadCard builds anew.
                    if (cardView == null) {
                        return;
                    }
                    // Clearing earlier children keeps exactly one banner in the card.
                    if (cardView.getChildCount() > 0) {
                        cardView.removeAllViews();
                    }
                    cardView.addView(banner);
                    if (containerRef == null) {
                        return;
                    }
                    ViewGroup container = containerRef.get();
                    if (container != null) {
                        NativeCardAdManager.this.attachToContainer(
                                NativeCardAdManager.this.context, container);
                    }
                }

                @Override
                public void onBannerFailed(MoPubView banner,
                                           MoPubErrorCode errorCode) {
                    Log.d("TargetCard", "Mopub ad load failed");
                    // The card stays in place, but this flag makes the next loadCard rebuild it.
                    loadFailed = true;
                }

                @Override
                public void onBannerClicked(MoPubView banner) {
                    Log.d("TargetCard", "Mopub ad clicked");
                }

                @Override
                public void onBannerExpanded(MoPubView banner) {
                    Log.d("TargetCard", "Mopub ad expanded");
                }

                @Override
                public void onBannerCollapsed(MoPubView banner) {
                }
            });
            bannerView.loadAd();
            Log.d("TargetCard", "Mopub ad start load");
        } catch (Throwable e) {
            e.printStackTrace();
        }

    }

    public boolean attachToContainer(Context context, ViewGroup container) {
        if (container == null) {
            return false;
        }
        // Remembered before checking for an ad, so a banner that loads later is attached to this
        // container.
        containerRef = new WeakReference<ViewGroup>(container);

        if (cardView == null || cardView.getChildCount() <= 0) {
            //没有广告
            return false;
        }
        ViewGroup parent = (ViewGroup) cardView.getParent();
        if (parent != null) {
            if (parent == container) {
                // already add to container
                return false;
            }
            // A view can have only one parent, so the old parent is emptied first, which removes
            // all of its children, not only the card.
            parent.removeAllViews();
        }
        container.removeAllViews();
        container.addView(cardView);
        container.setVisibility(View.VISIBLE);
        cardView.setAlpha(0f);
        cardView.setVisibility(View.VISIBLE);
        int screenHeight = context.getResources().getDisplayMetrics().heightPixels;
        // Starts 4/5 of the screen height down, e.g. at 1600 on a 2000 px screen, then slides to
        // its layout position and fades in over 800 ms.
        cardView.setY(screenHeight * 4 / 5);

        cardView.animate().setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }
        }).translationY(0).alpha(1).setDuration(800).start();

        attached = true;
        return true;
    }

    private void resizeCover(ImageView cover) {
        if (cover == null) {
            return;
        }
        int coverWidth = DisplayUtil.getScreenWidth(context);
        // Keeps a 600:314 cover ratio at full screen width, e.g. 1080 px wide gives 565 px tall.
        int coverHeight = coverWidth * 314 / 600;

        ViewGroup.LayoutParams layoutParams = cover.getLayoutParams();
        layoutParams.width = coverWidth;
        layoutParams.height = coverHeight;
        cover.setLayoutParams(layoutParams);
    }

    public void removeCard() {
        if (cardView != null) {
            ViewGroup parent = (ViewGroup) cardView.getParent();
            if (parent != null) {
                // Empties the whole parent, so any other views in that container go as well.
                parent.removeAllViews();
            }

            // Only the card reference is dropped here; reset also destroys the banner.
            cardView = null;
        }
    }

    private void destroyBanner() {
        if (bannerView != null) {
            bannerView.destroy();

            // Clearing these flags returns the manager to its initial state for the next loadCard.
            cardView = null;
            bannerView = null;
            attached = false;
            loadFailed = false;
        }
    }

    public void reset() {
        removeCard();
        if (bannerView != null) {
            destroyBanner();
        }

    }

}

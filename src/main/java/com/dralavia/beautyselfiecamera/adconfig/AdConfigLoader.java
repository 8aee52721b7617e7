package com.dralavia.beautyselfiecamera.adconfig;

import android.content.Context;

import com.dralavia.beautyselfiecamera.adconfig.model.AdFrequencyConfig;
import com.dralavia.beautyselfiecamera.config.PrefsHelper;

/**
 * The interstitial frequency from the settings "AdStartOffset" and "AdInterval", by default the
 * 2nd result page and every 3rd after it.
 */
public final class AdConfigLoader {

    public static AdFrequencyConfig load(Context context) {
        return new AdFrequencyConfig(PrefsHelper.getInt(context, "AdStartOffset", 2),
                PrefsHelper.getInt(context, "AdInterval", 3));
    }
}

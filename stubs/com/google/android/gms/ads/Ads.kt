// Stand-in for the ad SDK (not served, and an ad service is not rebuilt): an AdView that the
// settings layout inflates, which fetches and shows nothing.
package com.google.android.gms.ads

import android.content.Context
import android.util.AttributeSet
import android.view.View

class AdView(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    /**
     * Fetches no ad, unlike the SDK's AdView.
     */
    fun loadAd(request: AdRequest) {
    }
}

class AdRequest private constructor() {
    class Builder {
        fun addTestDevice(deviceId: String) = this

        fun build() = AdRequest()
    }

    companion object {
        const val DEVICE_ID_EMULATOR = "emulator"
    }
}

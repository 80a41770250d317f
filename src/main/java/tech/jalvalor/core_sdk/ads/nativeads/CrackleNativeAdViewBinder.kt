/*
 * Collects a layout resource and one view id for each native ad asset, and SSP.showNativeAd
 * receives it to render a CrackleNativeAd. The Builder is changed through chained setters, and
 * build copies the current values into an immutable binder, so setter calls made after build do
 * not reach a binder already built. Any id left unset stays -1.
 */
package tech.jalvalor.core_sdk.ads.nativeads

import androidx.annotation.IdRes
import androidx.annotation.LayoutRes

class CrackleNativeAdViewBinder private constructor(
    @LayoutRes val layoutResourceId: Int,
    @IdRes val headlineTextViewId: Int,
    @IdRes val advertiserTextViewId: Int,
    @IdRes val bodyTextViewId: Int,
    @IdRes val iconImageViewId: Int,
    @IdRes val optionsContentViewGroupId: Int,
    @IdRes val starRatingContentViewGroupId: Int,
    @IdRes val mediaContentViewGroupId: Int,
    @IdRes val callToActionButtonId: Int
) {

    /**
     * layoutResourceId is fixed here and has no setter, so leaving it out keeps -1.
     */
    class Builder(@LayoutRes private val layoutResourceId: Int = -1) {

        /**
         * Each id starts at -1 and keeps that value until its setter runs.
         */
        @IdRes
        private var headlineTextViewId = -1

        @IdRes
        private var advertiserTextViewId = -1

        @IdRes
        private var bodyTextViewId = -1

        @IdRes
        private var iconImageViewId = -1

        @IdRes
        private var optionsContentViewGroupId = -1

        @IdRes
        private var starRatingContentViewGroupId = -1

        @IdRes
        private var mediaContentViewGroupId = -1

        @IdRes
        private var callToActionButtonId = -1

        /**
         * Each setter returns this so calls chain, e.g.
         * Builder(layout).setHeadlineTextViewId(h).build(). Calling a setter twice keeps the last
         * id.
         */
        fun setHeadlineTextViewId(@IdRes id: Int): Builder {
            headlineTextViewId = id
            return this
        }

        fun setAdvertiserTextViewId(@IdRes id: Int): Builder {
            advertiserTextViewId = id
            return this
        }

        fun setBodyTextViewId(@IdRes id: Int): Builder {
            bodyTextViewId = id
            return this
        }

        fun setIconImageViewId(@IdRes id: Int): Builder {
            iconImageViewId = id
            return this
        }

        fun setOptionsContentViewGroupId(@IdRes id: Int): Builder {
            optionsContentViewGroupId = id
            return this
        }

        fun setMediaContentViewGroupId(@IdRes id: Int): Builder {
            mediaContentViewGroupId = id
            return this
        }

        fun setCallToActionButtonId(@IdRes id: Int): Builder {
            callToActionButtonId = id
            return this
        }

        fun setStarRatingContentViewGroupId(@IdRes id: Int): Builder {
            starRatingContentViewGroupId = id
            return this
        }

        /**
         * Arguments are passed by position, so their order must match the constructor's.
         * starRatingContentViewGroupId comes before mediaContentViewGroupId here even though its
         * setter is declared last.
         */
        fun build(): CrackleNativeAdViewBinder {
            return CrackleNativeAdViewBinder(
                layoutResourceId,
                headlineTextViewId,
                advertiserTextViewId,
                bodyTextViewId,
                iconImageViewId,
                optionsContentViewGroupId,
                starRatingContentViewGroupId,
                mediaContentViewGroupId,
                callToActionButtonId
            )
        }
    }
}

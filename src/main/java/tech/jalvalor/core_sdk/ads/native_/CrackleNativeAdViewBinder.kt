package tech.jalvalor.core_sdk.ads.native_

import androidx.annotation.IdRes
import androidx.annotation.LayoutRes

/**
 * the view composite for the native ad, every ad unit
 * has various views like headline, header, call to action etc.
 *
 * @property layoutResourceId                 -> root view
 * @property headlineTextViewId               -> ad headline text view id
 * @property advertiserTextViewId             -> advertiser view id
 * @property bodyTextViewId                   -> body text view id
 * @property iconImageViewId                  -> image view for icon media
 * @property optionsContentViewGroupId        -> options view container
 * @property starRatingContentViewGroupId     -> star rating view container
 * @property mediaContentViewGroupId          -> main media view container
 * @property callToActionButtonId             -> CTA button id
 */
class CrackleNativeAdViewBinder(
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
     * Every id starts at -1, which stands for "not set"; any setter left uncalled keeps -1 in the
     * built binder.
     */
    class Builder(@LayoutRes private val layoutResourceId: Int = -1) {
        @IdRes
        private var headlineTextViewId: Int = -1

        @IdRes
        private var advertiserTextViewId: Int = -1

        @IdRes
        private var bodyTextViewId: Int = -1

        @IdRes
        private var iconImageViewId: Int = -1

        @IdRes
        private var optionsContentViewGroupId: Int = -1

        @IdRes
        private var starRatingContentViewGroupId: Int = -1

        @IdRes
        private var mediaContentViewGroupId: Int = -1

        @IdRes
        private var callToActionButtonId: Int = -1

        /**
         * Each setter overwrites the previous value and returns this same builder, so calls can be
         * chained in any order.
         */
        fun setHeadlineTextViewId(@IdRes id: Int) : Builder {
            this.headlineTextViewId = id
            return this
        }

        fun setAdvertiserTextViewId(@IdRes id: Int) : Builder {
            this.advertiserTextViewId = id
            return this
        }

        fun setBodyTextViewId(@IdRes id: Int) : Builder {
            this.bodyTextViewId = id
            return this
        }

        fun setIconImageViewId(@IdRes id: Int) : Builder {
            this.iconImageViewId = id
            return this
        }

        fun setOptionsContentViewGroupId(@IdRes id: Int) : Builder {
            this.optionsContentViewGroupId = id
            return this
        }

        fun setMediaContentViewGroupId(@IdRes id: Int) : Builder {
            this.mediaContentViewGroupId = id
            return this
        }

        fun setCallToActionButtonId(@IdRes id: Int) : Builder {
            this.callToActionButtonId = id
            return this
        }

        fun setStarRatingContentViewGroupId(@IdRes id: Int) : Builder {
            this.starRatingContentViewGroupId = id
            return this
        }


        /**
         * Nothing is checked here: the layout and any view id may still be -1. Each call returns a
         * new binder holding the current values, so later setter calls don't change binders
         * already built.
         */
        fun build() : CrackleNativeAdViewBinder {
            // Arguments are matched by position and are all Int, so a swap would still compile.
            // Star rating comes before media here, unlike the setter order.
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

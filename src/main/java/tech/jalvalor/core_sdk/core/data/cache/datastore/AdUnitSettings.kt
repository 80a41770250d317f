/*
 * Persists ad unit configuration as one JSON string under a single key in a Preferences DataStore
 * named "ad_units". setAdUnits turns a server response into AdUnits: each returned unit name is
 * checked for every fragment in formatsByPrefix, giving one entry per format that fragment lists.
 * It then stores that list with the GAM flag and an absolute expiry time. getAdUnits decodes
 * whatever was stored last, or falls back to getDefaultValue when nothing has been written. Each
 * write replaces the whole stored value rather than merging with it.
 */
package tech.jalvalor.core_sdk.core.data.cache.datastore

import android.content.Context

import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore

import kotlinx.coroutines.flow.first
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

import tech.jalvalor.core_sdk.AdFormat
import tech.jalvalor.core_sdk.core.data.cache.model.AdUnits
import tech.jalvalor.core_sdk.core.data.network.model.response.AdUnitResponse

/**
 * The preferencesDataStore delegate keeps one DataStore per process for this file name. A second
 * DataStore opened on "ad_units" elsewhere in the same process would conflict with it.
 */
internal val Context.dataStore by preferencesDataStore(name = "ad_units")

// Ad unit name fragments mapped to the formats they serve
internal val formatsByPrefix = mapOf(
    "APO" to listOf(AdFormat.APP_OPEN),
    "RWD" to listOf(AdFormat.REWARDED),
    "RWI" to listOf(AdFormat.REWARDED_INTERSTITIAL),
    "INT" to listOf(AdFormat.INTERSTITIAL),
    "NAT" to listOf(AdFormat.NATIVE),
    "BAN_0050_0320" to listOf(AdFormat.BANNER, AdFormat.UNIFIED),
    "BAN_0100_0320" to listOf(AdFormat.LARGE_BANNER, AdFormat.LARGE_UNIFIED),
    "BAN_0250_0300" to listOf(AdFormat.RECTANGLE_BANNER, AdFormat.RECTANGLE_UNIFIED),
    "BAN_0090_0728" to listOf(AdFormat.LEADERBOARD_BANNER, AdFormat.LEADERBOARD_UNIFIED),
    "ADP" to listOf(
        AdFormat.ADAPTIVE_BANNER(0),
        AdFormat.ADAPTIVE_UNIFIED(0),
    ),
    "CUS" to listOf(
        AdFormat.CUSTOM_BANNER(0, 0),
        AdFormat.CUSTOM_UNIFIED(0, 0),
    ),
)

/**
 * Wraps the Context only to reach the dataStore extension, so instances hold no state of their own
 * and can share the stored data.
 */
internal class AdUnitSettings(private val context: Context) {

    // Returns the stored snapshot without comparing ttlExpiry to the current time, so callers must
    // decide for themselves whether the value is stale.
    internal suspend fun getAdUnits(): AdUnits {
        // first() takes the current snapshot and stops collecting, so this call does not keep
        // observing later edits.
        val adUnitsInfo: String? = context.dataStore.data.first()[adUnitsInfoKey]
        return if (adUnitsInfo != null) {
            // kotlinx.serialization throws if the stored text no longer matches the AdUnits shape,
            // for example after fields change, and the exception is not caught here.
            Json.decodeFromString<AdUnits>(adUnitsInfo)
        } else {
            // Reached only when the key has never been written, such as on a fresh install or
            // after the app's data is cleared.
            getDefaultValue()
        }
    }

    // Suspends until the edit is committed, so a getAdUnits call made after it returns sees the
    // new value.
    internal suspend fun setAdUnits(adUnitResponse: AdUnitResponse) {
        // Collects entries for every response unit before the single write below, so the stored
        // list is replaced all at once.
        val formattedAdUnit = ArrayList<AdUnits.AdUnitInfo>()
        // Entries follow response order, then the map's declaration order, which mapOf keeps. A
        // name matching no fragment adds nothing, and a name containing several fragments adds
        // entries for each. An empty response stores an empty list, not the defaults.
        adUnitResponse.adUnits.forEach { details ->
            formatsByPrefix.forEach { (prefix, formats) ->
                formats.filter { details.adUnitName.contains(prefix) }.forEach {
                    // Example: a name "BAN_0050_0320_1" with gamAppId "abc" matches only
                    // "BAN_0050_0320". It adds a BANNER entry and a UNIFIED entry, both with
                    // gamAdUnitId "/YOUR_NETWORK_CODE/abc/BAN_0050_0320_1" and the same MAX id.
                    formattedAdUnit.add(
                        AdUnits.AdUnitInfo(
                            adFormat = it,
                            adUnitName = details.adUnitName,
                            gamAdUnitId = "/YOUR_NETWORK_CODE/${adUnitResponse.gamAppId}/${details.adUnitName}",
                            maxAdUnitId = details.adUnitIdMax,
                        ),
                    )
                }
            }
        }
        // edit performs an atomic read-modify-write, so a concurrent reader sees either the old
        // JSON or the new JSON, never a mix.
        context.dataStore.edit {
            // An sdkTtl of 24 gives an expiry 86,400,000 ms after now. GAM is on only when gamFlag
            // is exactly 1.
            it[adUnitsInfoKey] = Json.encodeToString(
                AdUnits(
                    gamFlag = adUnitResponse.gamFlag == 1,
                    adUnitInfo = formattedAdUnit,
                    // sdkTtl is given in hours
                    ttlExpiry = System.currentTimeMillis() + (adUnitResponse.sdkTtl * 3600000),
                ),
            )
        }
    }

    // Keeps the key and the fallback list in one place, shared by the reader and the writer.
    companion object {
        /**
         * Renaming this key would leave earlier stored data unread, and getAdUnits would return
         * the defaults.
         */
        private val adUnitsInfoKey = stringPreferencesKey("ad_units_info")

        /**
         * Builds one entry for each format listed in formatsByPrefix. Each unified format reuses
         * the GAM id of its matching banner size, and every MAX id is empty. The "default" path
         * segment stands where setAdUnits puts gamAppId. gamFlag and ttlExpiry are not passed
         * here, so they take whatever defaults AdUnits declares.
         */
        internal fun getDefaultValue() =
            AdUnits(
                adUnitInfo = listOf(
                    AdUnits.AdUnitInfo(
                        adFormat = AdFormat.APP_OPEN,
                        adUnitName = "",
                        gamAdUnitId = "/YOUR_NETWORK_CODE/default/APO_9999_9999_1",
                        maxAdUnitId = "",
                    ),
                    AdUnits.AdUnitInfo(
                        adFormat = AdFormat.INTERSTITIAL,
                        adUnitName = "DefaultInterstitial",
                        gamAdUnitId = "/YOUR_NETWORK_CODE/default/INT_9999_9999_1",
                        maxAdUnitId = "",
                    ),
                    AdUnits.AdUnitInfo(
                        adFormat = AdFormat.REWARDED,
                        adUnitName = "DefaultRewardedVideo",
                        gamAdUnitId = "/YOUR_NETWORK_CODE/default/RWD_9999_9999_1",
                        maxAdUnitId = "",
                    ),
                    AdUnits.AdUnitInfo(
                        adFormat = AdFormat.REWARDED_INTERSTITIAL,
                        adUnitName = "",
                        gamAdUnitId = "/YOUR_NETWORK_CODE/default/RWI_9999_9999_1",
                        maxAdUnitId = "",
                    ),
                    AdUnits.AdUnitInfo(
                        adFormat = AdFormat.NATIVE,
                        adUnitName = "",
                        gamAdUnitId = "/YOUR_NETWORK_CODE/default/NAT_0001_0001_1",
                        maxAdUnitId = "",
                    ),
                    AdUnits.AdUnitInfo(
                        adFormat = AdFormat.BANNER,
                        adUnitName = "DefaultBanner",
                        gamAdUnitId = "/YOUR_NETWORK_CODE/default/BAN_0050_0320_1",
                        maxAdUnitId = "",
                    ),
                    AdUnits.AdUnitInfo(
                        adFormat = AdFormat.LARGE_BANNER,
                        adUnitName = "DefaultBanner",
                        gamAdUnitId = "/YOUR_NETWORK_CODE/default/BAN_0100_0320_1",
                        maxAdUnitId = "",
                    ),
                    AdUnits.AdUnitInfo(
                        adFormat = AdFormat.RECTANGLE_BANNER,
                        adUnitName = "DefaultBanner",
                        gamAdUnitId = "/YOUR_NETWORK_CODE/default/BAN_0250_0300_1",
                        maxAdUnitId = "",
                    ),
                    AdUnits.AdUnitInfo(
                        adFormat = AdFormat.LEADERBOARD_BANNER,
                        adUnitName = "DefaultBanner",
                        gamAdUnitId = "/YOUR_NETWORK_CODE/default/BAN_0090_0728_1",
                        maxAdUnitId = "",
                    ),
                    AdUnits.AdUnitInfo(
                        adFormat = AdFormat.ADAPTIVE_BANNER(0),
                        adUnitName = "DefaultBanner",
                        gamAdUnitId = "/YOUR_NETWORK_CODE/default/ADP_0001_0001_1",
                        maxAdUnitId = "",
                    ),
                    AdUnits.AdUnitInfo(
                        adFormat = AdFormat.CUSTOM_BANNER(0, 0),
                        adUnitName = "DefaultBanner",
                        gamAdUnitId = "/YOUR_NETWORK_CODE/default/CUS_0001_0001_1",
                        maxAdUnitId = "",
                    ),
                    AdUnits.AdUnitInfo(
                        adFormat = AdFormat.UNIFIED,
                        adUnitName = "DefaultBanner",
                        gamAdUnitId = "/YOUR_NETWORK_CODE/default/BAN_0050_0320_1",
                        maxAdUnitId = "",
                    ),
                    AdUnits.AdUnitInfo(
                        adFormat = AdFormat.LARGE_UNIFIED,
                        adUnitName = "DefaultBanner",
                        gamAdUnitId = "/YOUR_NETWORK_CODE/default/BAN_0100_0320_1",
                        maxAdUnitId = "",
                    ),
                    AdUnits.AdUnitInfo(
                        adFormat = AdFormat.RECTANGLE_UNIFIED,
                        adUnitName = "DefaultBanner",
                        gamAdUnitId = "/YOUR_NETWORK_CODE/default/BAN_0250_0300_1",
                        maxAdUnitId = "",
                    ),
                    AdUnits.AdUnitInfo(
                        adFormat = AdFormat.LEADERBOARD_UNIFIED,
                        adUnitName = "DefaultBanner",
                        gamAdUnitId = "/YOUR_NETWORK_CODE/default/BAN_0090_0728_1",
                        maxAdUnitId = "",
                    ),
                    AdUnits.AdUnitInfo(
                        adFormat = AdFormat.ADAPTIVE_UNIFIED(0),
                        adUnitName = "DefaultBanner",
                        gamAdUnitId = "/YOUR_NETWORK_CODE/default/ADP_0001_0001_1",
                        maxAdUnitId = "",
                    ),
                    AdUnits.AdUnitInfo(
                        adFormat = AdFormat.CUSTOM_UNIFIED(0, 0),
                        adUnitName = "DefaultBanner",
                        gamAdUnitId = "/YOUR_NETWORK_CODE/default/CUS_0001_0001_1",
                        maxAdUnitId = "",
                    ),
                ),
            )
    }
}

package tech.jalvalor.core_sdk.core.data.cache.datastore

import android.content.Context

import androidx.datastore.preferences.preferencesDataStore

import tech.jalvalor.core_sdk.AdFormat

/**
 * The delegate gives one DataStore for the "ad_units" file in each process. Opening a second
 * DataStore on the same file makes DataStore throw. Every read and write here goes through this
 * one property.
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

package tech.jalvalor.core_sdk.core.data.network

import com.jakewharton.retrofit2.converter.kotlinx.serialization.asConverterFactory
import kotlinx.serialization.json.Json
import okhttp3.MediaType
import retrofit2.Converter
import retrofit2.Retrofit

internal object RetrofitClient {
    /**
     * Retrofit rejects a base URL whose path does not end in a slash. The system property
     * [BASE_URL_PROPERTY], read on first use, points the SDK at another backend.
     */
    const val BASE_URL_PROPERTY = "tech.jalvalor.core_sdk.baseUrl"
    private val baseUrl = System.getProperty(BASE_URL_PROPERTY, "https://ads-backend.example/")

    private fun provideKotlinSerialization(): Converter.Factory {
        val type = MediaType.get("application/json")
        val json = Json {
            // Unknown response fields are skipped instead of failing decoding, and lenient mode
            // accepts non-strict JSON such as unquoted strings.
            ignoreUnknownKeys = true
            isLenient = true
        }
        return json.asConverterFactory(type)
    }

    val retrofit: Retrofit by lazy {
        Retrofit.Builder()
            .baseUrl(baseUrl)
            .addConverterFactory(provideKotlinSerialization())
            .build()
    }

}

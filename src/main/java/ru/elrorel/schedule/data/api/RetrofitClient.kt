/*
 * Hands out ScheduleApi clients that decode JSON with kotlinx serialization, caching one client
 * per base URL. The URL is read from a system property on every apiService access, so changing the
 * property moves later calls to another server without a restart.
 */
package ru.elrorel.schedule.data.api

import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory

object RetrofitClient {
    /** The setting that points the app at a server: a system property, read on each use. */
    const val BASE_URL_PROPERTY = "schedule.api.url"
    private const val DEFAULT_BASE_URL = "https://schedule.example/api/"

    /**
     * Unknown JSON fields are skipped rather than failing the decode.
     */
    private val json = Json { ignoreUnknownKeys = true }
    private val services = ConcurrentHashMap<String, ScheduleApi>()

    val apiService: ScheduleApi
        get() {
            val baseUrl = System.getProperty(BASE_URL_PROPERTY, DEFAULT_BASE_URL)
            // Two concurrent first reads may both build a client, but getOrPut keeps only one. The
            // base URL must end with a slash, or Retrofit's baseUrl throws.
            return services.getOrPut(baseUrl) {
                Retrofit.Builder()
                    .baseUrl(baseUrl)
                    .addConverterFactory(json.asConverterFactory("application/json".toMediaType()))
                    .build()
                    .create(ScheduleApi::class.java)
            }
        }
}

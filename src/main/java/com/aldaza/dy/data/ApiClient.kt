/*
 * Builds the Retrofit client for the video server's REST API and lets it be swapped at run time.
 * One OkHttp client is shared by every Retrofit instance, and its interceptor reads the global
 * token on each request, so logging in or out needs no rebuild. A new base URL replaces the whole
 * service object through applyBaseUrlOverride, so callers must read ApiClient.api at each call
 * rather than keep it. Two helpers turn an error response into a message and a typed host:port
 * into a base URL.
 */
package com.aldaza.dy.data

import com.google.gson.JsonParser
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import retrofit2.HttpException
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface DyApiService {
    @POST("login")
    suspend fun login(@Body body: LoginBody): LoginResponse

    @GET("videos")
    suspend fun listVideos(
        @Query("limit") pageSize: Int,
        @Query("page") page: Int,
        @Query("search") query: String?,
        @Query("rate") rate: Int?,
        @Query("rate__gte") minRate: Int?,
        @Query("rate__lte") maxRate: Int?,
        @Query("like") isLike: Boolean?,
        @Query("favor") isFavor: Boolean?,
        @Query("status") status: String?,
        @Query("author") authorId: Int?,
        @Query("random") random: String?,
    ): DyPage<DyVideoDto>

    @PATCH("videos/{id}")
    suspend fun patchVideo(@Path("id") id: Int, @Body body: RatePatchBody): DyVideoDto

    @GET("authors")
    suspend fun listAuthors(
        @Query("limit") limit: Int,
        @Query("page") page: Int,
        @Query("search") search: String?,
    ): DyPage<DyAuthorDto>

    @PATCH("authors/{id}")
    suspend fun patchAuthor(@Path("id") id: Int, @Body body: RatePatchBody): DyAuthorDto
}

object ApiClient {
    private const val DEFAULT_BASE_URL = "http://localhost:8000/api/"

    /**
     * Built once and reused by every create call, so the interceptor and connection pool survive a
     * base URL change.
     */
    private val http = OkHttpClient.Builder()
        .addInterceptor { chain ->
            val token = AuthTokenHolder.token
            val request = chain.request()
            chain.proceed(
                if (token.isNullOrBlank()) request
                else request.newBuilder().header("Authorization", "Token $token").build()
            )
        }
        .build()

    /**
     * Volatile so that a service replaced on one thread is seen by requests started on another.
     */
    @Volatile
    var api: DyApiService = create(DEFAULT_BASE_URL)
        private set

    /** Points every later request at [url]; null goes back to the default. */
    fun applyBaseUrlOverride(url: String?) {
        api = create(url ?: DEFAULT_BASE_URL)
    }

    private fun create(baseUrl: String): DyApiService = Retrofit.Builder()
        .baseUrl(baseUrl)
        .client(http)
        .addConverterFactory(GsonConverterFactory.create())
        .build()
        .create(DyApiService::class.java)

    /** The server's `detail` for a refused request, else the exception's own message. */
    fun errorMessage(e: Exception): String? =
        (e as? HttpException)?.response()?.errorBody()?.string()
            ?.let { runCatching { JsonParser.parseString(it).asJsonObject["detail"].asString }.getOrNull() }
            ?: e.message
}

/** "host:port" (or a whole http URL) to the API's base URL; null when blank or not a URL. */
fun hostPortInputToApiBaseUrl(input: String): String? {
    val s = input.trim().trimEnd('/')
    if (s.isEmpty()) return null
    val url = if ("://" in s) "$s/api/" else "http://$s/api/"
    // Text that OkHttp cannot parse as a URL yields null, and applyBaseUrlOverride then falls back
    // to the default base URL.
    return url.takeIf { it.toHttpUrlOrNull() != null }
}

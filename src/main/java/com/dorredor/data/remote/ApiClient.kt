package com.dorredor.data.remote

import android.app.Application
import com.dorredor.BuildConfig
import com.dorredor.data.model.Role
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import java.math.BigDecimal
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory

/**
 * The process-wide Retrofit client. Every request carries the stored session token as a Bearer
 * header; an HTTP 401 on any call but login, register and logout means the session has ended, and
 * the registered handler is called.
 */
object ApiClient {
    var tokenProvider: () -> String? = { null }

    lateinit var api: PddApi
        private set

    lateinit var okHttpClient: OkHttpClient
        private set

    val moshi: Moshi = Moshi.Builder()
        .add(Role::class.java, RoleJsonAdapter().nullSafe())
        .add(BigDecimal::class.java, BigDecimalJsonAdapter().nullSafe())
        .addLast(KotlinJsonAdapterFactory())
        .build()

    private var sessionExpiredHandler: () -> Unit = {}

    /** Local server while DEBUG, else the configured host; always ends in "/api/". */
    fun baseUrl(): String = "${assetBaseUrl()}/api/"

    /** The server root without a trailing slash. */
    fun assetBaseUrl(): String =
        if (BuildConfig.DEBUG) {
            "http://localhost:${BuildConfig.LOCAL_API_PORT}"
        } else {
            "https://${BuildConfig.API_HOST}:${BuildConfig.API_PORT}"
        }

    fun init(app: Application) {
        okHttpClient = OkHttpClient.Builder()
            .addInterceptor { chain ->
                val token = tokenProvider()
                val request = if (token != null) {
                    chain.request().newBuilder().header("Authorization", "Bearer $token").build()
                } else {
                    chain.request()
                }
                val response = chain.proceed(request)
                val path = request.url.encodedPath
                // A 401 from login or register means wrong credentials, and one from logout
                // comes while the session is already being ended.
                if (response.code == 401 && AUTH_PATHS.none { path.endsWith(it) }) {
                    sessionExpiredHandler()
                }
                response
            }
            .build()
        api = Retrofit.Builder()
            .baseUrl(baseUrl())
            .client(okHttpClient)
            .addConverterFactory(MoshiConverterFactory.create(moshi))
            .build()
            .create(PddApi::class.java)
    }

    fun setSessionExpiredHandler(handler: () -> Unit) {
        sessionExpiredHandler = handler
    }

    private val AUTH_PATHS = listOf("auth/login", "auth/register", "auth/logout")
}

/** BigDecimal as a plain JSON number. */
class BigDecimalJsonAdapter : JsonAdapter<BigDecimal>() {
    override fun fromJson(reader: JsonReader): BigDecimal = BigDecimal(reader.nextString())

    override fun toJson(writer: JsonWriter, value: BigDecimal?) {
        writer.value(value)
    }
}

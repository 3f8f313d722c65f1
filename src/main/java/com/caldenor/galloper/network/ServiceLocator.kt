/*
 * Holds one process-wide Retrofit client and its GalloperApiService, both built on the first
 * initialize call. The client has fixed timeouts, basic logging, an interceptor that adds the
 * authorization header, and a Gson that formats doubles through JsonDoubleAdapter. initialize must
 * run before provideApiService, which throws until then. Later initialize calls, even with a
 * different context, keep the first instance.
 */
package com.caldenor.galloper.network

import android.content.Context
import com.caldenor.galloper.auth.TokenProvider
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object ServiceLocator {

    private const val BASE_URL = "https://api.example/"

    /** System property that points the client at another server, e.g. the stand-in in stubs/. */
    const val BASE_URL_PROPERTY = "galloper.baseUrl"

    private const val TIMEOUT_CONNECT_SECONDS = 30L
    /**
     * Write and read each allow 120 s, four times the connect limit.
     */
    private const val TIMEOUT_WRITE_SECONDS   = 120L
    private const val TIMEOUT_READ_SECONDS    = 120L

    /**
     * Both fields are volatile so that the unlocked null checks in initialize and
     * provideApiService see values written inside the synchronized block.
     */
    @Volatile
    private var retrofit: Retrofit? = null

    @Volatile
    private var apiService: GalloperApiService? = null

    // Gson-экземпляр с единым форматом double
    private val gson by lazy {
        // The adapter is registered for both the boxed and the primitive Double type, because Gson
        // matches adapters by exact type and a primitive double field would otherwise skip it.
        GsonBuilder()
            .registerTypeAdapter(Double::class.javaObjectType, JsonDoubleAdapter)
            .registerTypeAdapter(Double::class.javaPrimitiveType, JsonDoubleAdapter)
            .create()
    }

    private fun buildRetrofit(tokenProvider: TokenProvider): Retrofit {
        val loggingInterceptor = HttpLoggingInterceptor().apply {
            // BASIC logs only request and response lines, so header values such as Authorization
            // are not printed.
            level = HttpLoggingInterceptor.Level.BASIC
        }

        val okHttp = OkHttpClient.Builder()
            .connectTimeout(TIMEOUT_CONNECT_SECONDS, TimeUnit.SECONDS)
            .writeTimeout(TIMEOUT_WRITE_SECONDS, TimeUnit.SECONDS)
            .readTimeout(TIMEOUT_READ_SECONDS, TimeUnit.SECONDS)
            .addInterceptor(loggingInterceptor)
            // Calls carry the stored authorization header; without one they go out unchanged.
            .addInterceptor { chain ->
                val request = chain.request()
                // Relies on getAuthorizationHeader() returning non-null whenever
                // hasAuthorization() is true. A null there would throw at the !! for that request.
                chain.proceed(
                    if (!tokenProvider.hasAuthorization()) request
                    else request.newBuilder().header("Authorization", tokenProvider.getAuthorizationHeader()!!).build()
                )
            }
            .build()

        return Retrofit.Builder()
            .baseUrl(System.getProperty(BASE_URL_PROPERTY) ?: BASE_URL)
            .client(okHttp)
            .addConverterFactory(GsonConverterFactory.create(gson))
            .build()
    }

    fun initialize(context: Context) {
        if (retrofit != null) return
        synchronized(this) {
            // The second check inside the lock ensures that two threads racing past the first
            // check build only one client.
            if (retrofit != null) return
            retrofit   = buildRetrofit(TokenProvider(context))
            apiService = retrofit!!.create(GalloperApiService::class.java)
        }
    }

    fun provideApiService(): GalloperApiService {
        return apiService
            ?: throw IllegalStateException(
                "ServiceLocator не инициализирован. " +
                "Вызовите ServiceLocator.initialize(context) в GalloperApp.onCreate()."
            )
    }

    /** Возвращает настроенный Gson-экземпляр. */
    fun provideGson(): Gson = gson
}

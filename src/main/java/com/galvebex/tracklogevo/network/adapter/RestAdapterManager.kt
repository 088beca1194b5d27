/*
 * Builds the Retrofit client behind CustomServices, with an OkHttp interceptor that manages the
 * stored bearer token. Each request carries the token from CustomTokenManager. A 401, 403 or 404
 * reply triggers one call to token/renovar and a retry with the new token. If that refresh fails,
 * the interceptor deletes the token and restarts at LoginActivity. Properties initialize top to
 * bottom, so the interceptor, the client and then api must keep that order.
 */
package com.galvebex.tracklogevo.network.adapter

import android.content.Intent

import com.galvebex.tracklogevo.application.CustomApplication
import com.galvebex.tracklogevo.data_manager.CustomTokenManager
import com.galvebex.tracklogevo.network.request.token.TokenRefreshRequest
import com.galvebex.tracklogevo.network.response.StringResponse
import com.galvebex.tracklogevo.network.service.CustomServices
import com.galvebex.tracklogevo.ui.activity.login.LoginActivity
import com.auth0.android.jwt.JWT
import com.jakewharton.retrofit2.adapter.kotlin.coroutines.CoroutineCallAdapterFactory
import com.google.gson.Gson
import com.squareup.moshi.Moshi

import java.util.concurrent.TimeUnit

import okhttp3.Interceptor
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.RequestBody
import okhttp3.Response

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object RestAdapterManager {

    /**
     * The backend address; the system property "tracklog.baseUrl" points the app at another one.
     */
    private val baseUrl: String = System.getProperty("tracklog.baseUrl", "http://203.0.113.10:5020/api/")

    /**
     * Reads okHttpClient at call time, so it only works once that property is set; api calls it
     * after it is.
     */
    fun retrofit(): Retrofit {
        return Retrofit.Builder().apply {
            client(okHttpClient)
            baseUrl(baseUrl)
            addConverterFactory(GsonConverterFactory.create())
            addCallAdapterFactory(CoroutineCallAdapterFactory())
        }.build()
    }

    private val authInterceptor = Interceptor { chain ->
        val original = chain.request()
        val builder = chain.request().newBuilder()

        val tokenResponse = CustomTokenManager.getToken()

        if(tokenResponse != null)
            builder.header("Authorization", "Bearer ${CustomTokenManager.getToken()?.result}")

        var response: Response = chain.proceed(builder.build())

        // A 404 takes the same refresh path as 401 and 403, so a missing resource with a token
        // stored also triggers a refresh and retry.
        if(response.code() == 403 || response.code() == 401 || response.code() == 404)
        {
            val token = CustomTokenManager.getToken()
            if(token != null)
            {
                val urlAsString = original.url().toString()
                // A rejected refresh call means the session is over: go back to login
                if (urlAsString.contains("renovar")) {
                    // Reached only when app code calls the refresh endpoint itself. The refresh
                    // below goes through chain.proceed, which skips this interceptor, so its
                    // failure lands in the else branch instead.
                    CustomTokenManager.deleteToken()
                    val i = Intent(CustomApplication.getContext(), LoginActivity::class.java).apply{
                        // NEW_TASK is needed to start an activity from the application Context,
                        // and CLEAR_TASK empties the back stack.
                        flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_CLEAR_TASK
                    }
                    CustomApplication.getContext()?.startActivity(i)
                }
                else
                {
                    // Refresh the token and retry the original request with it
                    val tokenJwt = JWT(token.result)
                    val tokenRefresh = TokenRefreshRequest()
                    // The refresh body carries only the JWT id claim, and a token without one
                    // throws here.
                    tokenRefresh.token = tokenJwt.id!!
                    val adapter = Moshi.Builder()
                        .build()
                        .adapter(TokenRefreshRequest::class.java)

                    val mediaType = MediaType.parse("application/json; charset=utf-8")
                    val body = RequestBody.create(mediaType, adapter.toJson(tokenRefresh))

                    // Built from the original request, so its headers, including the rejected
                    // Authorization, go with the POST.
                    val requestRenovate = chain.request().newBuilder()
                        .post(body)
                        .url(baseUrl + "token/renovar")
                        .build()
                    val responseWithRenovate = chain.proceed(requestRenovate)

                    if(responseWithRenovate.isSuccessful){
                        val responseToken = Gson().fromJson(responseWithRenovate.body()?.string(), StringResponse::class.java)
                        CustomTokenManager.saveToken(responseToken!!)

                        builder.removeHeader("Authorization").addHeader("Authorization", "Bearer ${responseToken.result}")
                        // Replaces the first response, so callers see only the retried result.
                        response = chain.proceed(builder.build())
                    }
                    else
                    {
                        CustomTokenManager.deleteToken()
                        val i = Intent(CustomApplication.getContext(), LoginActivity::class.java).apply{
                            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_CLEAR_TASK
                        }
                        CustomApplication.getContext()?.startActivity(i)
                    }
                }
            }
        }
        response
    }

    /**
     * Each of the three 30000 ms limits is 30 seconds, and callTimeout caps the whole call.
     */
    private val okHttpClient = OkHttpClient().newBuilder()
        .addInterceptor(authInterceptor)
        .readTimeout(30000L , TimeUnit.MILLISECONDS)
        .writeTimeout(30000L , TimeUnit.MILLISECONDS)
        .callTimeout(30000L , TimeUnit.MILLISECONDS)
        .build()

    val api: CustomServices = retrofit().create(CustomServices::class.java)
}

/*
 * Persists the backend's session token as Moshi-encoded JSON under the key "token" in private
 * preferences, and hands it back as a StringResponse to RestAdapterManager, which attaches it to
 * requests and replaces or deletes it when the server rejects it. Like the FCM manager, it does
 * nothing and returns null while CustomApplication.mContext is unset.
 */
package com.galvebex.tracklogevo.data_manager

import android.content.Context

import com.galvebex.tracklogevo.application.CustomApplication
import com.galvebex.tracklogevo.network.response.StringResponse
import com.galvebex.tracklogevo.util.CustomPreferences
import com.squareup.moshi.Moshi

class CustomTokenManager {
    companion object{

        fun saveToken(response: StringResponse) {
            // Removes any earlier entry first; both edits hit the same in-memory preferences in
            // order, so the new JSON is what remains.
            deleteToken()
            val context = CustomApplication.mContext
            val sharedPreferences = context?.getSharedPreferences(CustomPreferences.KEY_TOKEN_MANAGER, Context.MODE_PRIVATE)
            val tokenJson = Moshi.Builder()
                .build()
                .adapter(StringResponse::class.java)
                .toJson(response)
            sharedPreferences?.edit()?.putString("token", tokenJson)?.apply()
        }

        fun getToken(): StringResponse? {
            val context = CustomApplication.mContext
            val sharedPreferences = context?.getSharedPreferences(CustomPreferences.KEY_TOKEN_MANAGER, Context.MODE_PRIVATE)
            val token = sharedPreferences?.getString("token", null)
            if(token!= null){
                val adapter = Moshi.Builder().build().adapter(StringResponse::class.java)
                return adapter.fromJson(token)
            }
            return null
        }

        fun deleteToken() {
            val context = CustomApplication.mContext
            val sharedPreferences = context?.getSharedPreferences(CustomPreferences.KEY_TOKEN_MANAGER, Context.MODE_PRIVATE)
            val hasToken = sharedPreferences?.contains("token") ?: false
            if (hasToken) {
                sharedPreferences?.edit()?.remove("token")?.apply()
            }
        }
    }
}

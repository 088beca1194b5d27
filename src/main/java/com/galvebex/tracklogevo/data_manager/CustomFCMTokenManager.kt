/*
 * Stores a new and an old token string in the same private preferences file that
 * CustomTokenManager uses, under the keys "fcm_new" and "fcm_old", and reads them back. Every call
 * goes through CustomApplication.mContext, so before the application's onCreate, saves are
 * silently dropped and reads return null.
 */
package com.galvebex.tracklogevo.data_manager

import android.content.Context

import com.galvebex.tracklogevo.application.CustomApplication
import com.galvebex.tracklogevo.util.CustomPreferences

class CustomFCMTokenManager {
    companion object{

        /**
         * Both values are overwritten on every call, and each is written in its own asynchronous
         * apply.
         */
        fun saveToken(newToken: String, oldToken: String) {
            val context = CustomApplication.mContext
            val sharedPreferences = context?.getSharedPreferences(CustomPreferences.KEY_TOKEN_MANAGER, Context.MODE_PRIVATE)
            sharedPreferences?.edit()?.putString("fcm_new", newToken)?.apply()
            sharedPreferences?.edit()?.putString("fcm_old", oldToken)?.apply()
        }

        fun getNewToken(): String?
        {
            val context = CustomApplication.mContext
            val sharedPreferences = context?.getSharedPreferences(CustomPreferences.KEY_TOKEN_MANAGER, Context.MODE_PRIVATE)
            return sharedPreferences?.getString("fcm_new", null)
        }

        fun getOldToken(): String?
        {
            val context = CustomApplication.mContext
            val sharedPreferences = context?.getSharedPreferences(CustomPreferences.KEY_TOKEN_MANAGER, Context.MODE_PRIVATE)
            return sharedPreferences?.getString("fcm_old", null)
        }
    }
}

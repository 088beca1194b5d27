package com.galvebex.tracklogevo.application

import android.app.Application
import android.content.Context

class CustomApplication: Application() {

    companion object {
        var mContext: Context? = null
        fun getContext(): Context? {
            return mContext
        }
    }

    override fun onCreate() {
        super.onCreate()
        mContext = this
    }
}

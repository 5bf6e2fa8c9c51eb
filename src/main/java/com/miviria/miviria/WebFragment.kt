/*
 * Web fragment whose loading view is the splash background layout, inflated without a parent.
 */
package com.miviria.miviria

import android.view.LayoutInflater
import android.view.View

import dev.fenlario.turbo.fragments.TurboWebFragment

class WebFragment : TurboWebFragment() {
    override fun createProgressView(inflater: LayoutInflater): View {
        return inflater.inflate(R.layout.splash_background, null)
    }
}

/*
 * Resolves the splash layout's views once, when the binding is built, into non-null fields. Each
 * lookup is forced with !!, so a layout lacking any of these ids fails with NullPointerException
 * inside inflate, not later at first use.
 */
package com.belbenix.p2pamericano.databinding

import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import com.belbenix.p2pamericano.R

// View binding for res/layout/activity_splash.xml, written by hand (no Android Gradle plugin here).
class ActivitySplashBinding private constructor(val root: FrameLayout) {
    val ivLogo = root.findViewById<ImageView>(R.id.ivLogo)!!
    val ivSplashBg = root.findViewById<ImageView>(R.id.ivSplashBg)!!
    val pbLoading = root.findViewById<ProgressBar>(R.id.pbLoading)!!
    val tvProgressPercent = root.findViewById<TextView>(R.id.tvProgressPercent)!!
    val tvStatus = root.findViewById<TextView>(R.id.tvStatus)!!
    val tvCountChannels = root.findViewById<TextView>(R.id.tvCountChannels)!!
    val tvCountMovies = root.findViewById<TextView>(R.id.tvCountMovies)!!
    val tvCountSeries = root.findViewById<TextView>(R.id.tvCountSeries)!!

    companion object {
        /**
         * With a null parent the root's layout_ attributes from the XML are not applied, and the
         * cast throws ClassCastException if the layout's root is not a FrameLayout.
         */
        fun inflate(inflater: LayoutInflater) =
            ActivitySplashBinding(inflater.inflate(R.layout.activity_splash, null, false) as FrameLayout)
    }
}

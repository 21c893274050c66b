/* Stand-in for Google's Mobile Ads SDK initialization types, which are not available here. */
package com.google.android.gms.ads.initialization

class InitializationStatus

fun interface OnInitializationCompleteListener {
    fun onInitializationComplete(status: InitializationStatus)
}

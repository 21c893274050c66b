/*
 * Resumes the coroutine that is suspended on Mobile Ads initialization once the SDK reports
 * completion. The status is ignored.
 */
package com.ai.osmos.mediation.adapters

import com.google.android.gms.ads.initialization.InitializationStatus
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

internal class GamInitCompleteListener(
    private val cont: CancellableContinuation<Unit>,
) : OnInitializationCompleteListener {
    override fun onInitializationComplete(status: InitializationStatus) {
        // This guard skips the resume if the coroutine was cancelled or already resumed, since
        // resuming twice throws.
        if (cont.isActive) cont.resume(Unit)
    }

}

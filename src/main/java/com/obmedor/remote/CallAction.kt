package com.obmedor.remote

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlin.Unit

// Calls the decoded station once Plus and TX arming allow it; without a callable station it tunes to the frequency.
internal class CallAction(
    private val canWork: Boolean,
    private val decode: Decode,
    private val remote: Remote,
    private val plusDelegate: State<Boolean>,
    private val askPlusDelegate: MutableState<Boolean>,
    private val txArmedDelegate: MutableState<Boolean>,
    private val askCallDelegate: MutableState<Decode?>,
) : () -> Unit {
    override fun invoke() {
        if (canWork && decode.call.isNotEmpty()) {
            if (!plusDelegate.value) {
                askPlusDelegate.value = true
                return
            }
            if (txArmedDelegate.value) {
                remote.call(decode)
                return
            }
            askCallDelegate.value = decode
            return
        }
        if (decode.khz > 0) remote.tune(decode.khz, "")
    }
}

package com.obmedor.remote

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

// Calls the decoded station once Plus allows it and a first call was confirmed; without a callable station it tunes to the frequency.
internal class CallAction(
    private val canWork: Boolean,
    private val decode: Decode,
    private val remote: Remote,
    private val plus: State<Boolean>,
    private val askPlus: MutableState<Boolean>,
    private val confirmed: MutableState<Boolean>,
    private val askCall: MutableState<Decode?>,
) : () -> Unit {
    override fun invoke() {
        if (canWork && decode.call.isNotEmpty()) {
            if (!plus.value) {
                askPlus.value = true
                return
            }
            if (confirmed.value) {
                remote.call(decode)
                return
            }
            askCall.value = decode
            return
        }
        if (decode.khz > 0) remote.tune(decode.khz, "")
    }
}

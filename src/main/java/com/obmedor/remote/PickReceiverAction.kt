package com.obmedor.remote

// Hands the picked receiver's URL to the pick callback.
internal class PickReceiverAction(
    private val onPick: (String) -> Unit,
    private val receiver: Receiver,
) : () -> Unit {
    override fun invoke() = onPick(receiver.url)
}

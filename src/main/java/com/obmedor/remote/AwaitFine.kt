package com.obmedor.remote

import kotlinx.coroutines.CompletableDeferred

/** Awaits the `fine` signal on a [CompletableDeferred]. */
internal suspend inline fun awaitFine(result: CompletableDeferred<Boolean>): Boolean = result.await()

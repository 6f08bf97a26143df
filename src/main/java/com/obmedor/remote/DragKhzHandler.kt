/*
 * Converts vertical drags into tuning steps of w kHz, storing the pending frequency in
 * dragKhzState and the time of each change in dragAtState. The first step starts from the
 * frequency read out of stNowState, and later steps build on the stored drag value. Movement is
 * collected in accum, so only whole 14dp spans of travel produce a step.
 */
package com.obmedor.remote

import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.dp

// drag to tune ±ONE step per ~14dp of vertical drag (accumulate so a slow drag still steps).
class DragKhzHandler(
  private val w: Double,
  private val dragKhzState: MutableState<Double?>,
  private val stNowState: State<RxState>,
  private val dragAtState: MutableState<Long>,
) : PointerInputEventHandler {
  override suspend fun PointerInputScope.invoke() {
    var accum = 0f
    val stepPx = 14.dp.toPx()
    detectVerticalDragGestures(
      onDragStart = { accum = 0f },
      onVerticalDrag = { change, dAmount ->
        change.consume()
        accum += dAmount // drag up (negative)
        var steps = 0
        while (accum <= -stepPx) {
          // Upward drags give negative deltas, so each full stepPx of upward travel adds one step.
          // Any remainder stays in accum for the next event; for example, accum -30 with a stepPx
          // of 14 gives two steps and leaves -2.
          accum += stepPx
          steps += 1
        }
        while (accum >= stepPx) {
          accum -= stepPx
          steps -= 1
        }
        if (steps != 0) {
          val base = dragKhzState.value ?: readScreenRxState(stNowState).freqKhz
          // Rounds to three decimals so that repeated additions of w do not pile up floating-point
          // error; for example, 7100.0 + 2 * 0.5 gives 7101.0.
          val q = Math.round((base + steps * w) * 1000.0) / 1000.0
          // A result of zero or below is dropped, and both states are left unchanged.
          if (q > 0) {
            dragKhzState.value = q
            dragAtState.value = System.currentTimeMillis()
          }
        }
      },
    )
  }
}

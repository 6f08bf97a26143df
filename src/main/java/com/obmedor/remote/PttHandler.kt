/*
 * Turns a press-and-hold into voice transmission, checking the Plus flag, mic permission and PTT
 * arming in that order through readRxFlag. The first check that fails raises its prompt, either by
 * setting askPlusState or askPttState or by launching the permission request, and ends the press
 * at once. This handler never writes micOkState or pttArmedState itself; it only reads them. Voice
 * runs from voiceStart until the pointer is lifted.
 */
package com.obmedor.remote

import android.Manifest
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

// Press-and-hold: on press check the gates in order (Plus, mic permission, PTT armed) and
// raise the matching prompt; only once everything is ready, stream the mic until release.
class PttHandler(
  private val askMic: ManagedActivityResultLauncher<String, Boolean>,
  private val remote: Remote,
  private val plusState: State<Boolean>,
  private val askPlusState: MutableState<Boolean>,
  private val micOkState: MutableState<Boolean>,
  private val pttArmedState: MutableState<Boolean>,
  private val askPttState: MutableState<Boolean>,
) : PointerInputEventHandler {
  override suspend fun PointerInputScope.invoke() {
    detectTapGestures(
      onPress = {
        if (!readRxFlag(plusState)) {
          askPlusState.value = true
          return@detectTapGestures
        }
        if (!readRxFlag(micOkState)) {
          // This press ends without streaming even if permission is granted, so the user must
          // press again to talk.
          askMic.launch(Manifest.permission.RECORD_AUDIO)
          return@detectTapGestures
        }
        if (!readRxFlag(pttArmedState)) {
          askPttState.value = true
          return@detectTapGestures
        }
        remote.voiceStart()
        try {
          awaitRelease()
        } finally {
          remote.voiceStop()
        }
      },
    )
  }
}

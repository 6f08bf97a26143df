/*
 * Holds fixed Compose lambdas in an object, so each is created once and callers get the same
 * instance on every recomposition instead of a fresh lambda. Each lambda reads a string resource
 * when it composes and shows it in a Text with a set color, and a few also set a font size or
 * padding.
 */
package com.obmedor.remote

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Constant composable lambdas used by the RX screen: dialog titles, texts and
 * buttons, the empty decodes list item and the source picker texts.
 */
internal object ComposableSingletonsRxScreen {

    /**
     * The string is looked up when the lambda composes, so a locale change shows new text without
     * rebuilding the lambda.
     */
    val srcNeedsProgram: @Composable () -> Unit = { Text(stringResource(R.string.src_needs_program), color = faint, fontSize = 12.sp) }

    /**
     * The LazyItemScope receiver lets this serve as the content of one lazy list item. The 10 dp
     * padding goes around the Text itself.
     */
    val decodesNoneItem: @Composable LazyItemScope.() -> Unit = { Text(stringResource(R.string.decodes_none), modifier = Modifier.padding(10.dp), color = dim, fontSize = 12.sp) }

    /**
     * The RowScope receiver matches the content slot of a Material 3 button, which lays its
     * content out in a Row.
     */
    val freqOkButton: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.ok), color = amber) }

    val freqCancelButton: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.cancel), color = dim) }

    val freqTitle: @Composable () -> Unit = { Text(stringResource(R.string.freq_title), color = ink) }

    /**
     * Same content as freqOkButton, held as a separate instance.
     */
    val qsoOkButton: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.ok), color = amber) }

    val qsoCancelButton: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.cancel), color = dim) }

    val qsoCallText: @Composable () -> Unit = { Text(stringResource(R.string.qso_call_text), color = dim) }

    val plusOkButton: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.ok), color = amber) }

    val plusTitle: @Composable () -> Unit = { Text(stringResource(R.string.plus_title), color = ink) }

    val plusText: @Composable () -> Unit = { Text(stringResource(R.string.plus_text), color = dim) }

    val pttOkButton: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.ok), color = amber) }

    val pttCancelButton: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.cancel), color = dim) }

    val pttConfirmTitle: @Composable () -> Unit = { Text(stringResource(R.string.ptt_confirm_title), color = ink) }

    val pttConfirmText: @Composable () -> Unit = { Text(stringResource(R.string.ptt_confirm_text), color = dim) }

    val closeButton: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.close), color = dim) }

    val srcPickTitle: @Composable () -> Unit = { Text(stringResource(R.string.src_pick_title), color = ink) }

    /**
     * Set at 13 sp, one step above the 12 sp of srcNeedsProgram.
     */
    val srcSearch: @Composable () -> Unit = { Text(stringResource(R.string.src_search), color = faint, fontSize = 13.sp) }
}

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
     * Held in an object so each lambda is created once and keeps the same identity across
     * recompositions, letting Compose skip the slots that receive it.
     */
    val lambda_1_srcNeedsProgram: @Composable () -> Unit = { Text(stringResource(R.string.src_needs_program), color = faint, fontSize = 12.sp) }

    /**
     * The LazyItemScope receiver means this lambda can only be passed as an item body inside a
     * lazy list, not used as plain content.
     */
    val lambda_2_decodesNoneItem: @Composable LazyItemScope.() -> Unit = { Text(stringResource(R.string.decodes_none), modifier = Modifier.padding(10.dp), color = dim, fontSize = 12.sp) }

    /**
     * RowScope receivers match the button content slots, so this lambda and the other button
     * labels cannot be swapped with the title or text lambdas, which take no receiver.
     */
    val lambda_3_freqOkButton: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.ok), color = amber) }

    val lambda_4_freqCancelButton: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.cancel), color = dim) }

    val lambda_5_freqTitle: @Composable () -> Unit = { Text(stringResource(R.string.freq_title), color = ink) }

    /**
     * Identical to the frequency OK label but kept as its own instance, so changing one dialog's
     * label leaves the other unchanged.
     */
    val lambda_6_qsoOkButton: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.ok), color = amber) }

    val lambda_7_qsoCancelButton: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.cancel), color = dim) }

    val lambda_8_qsoCallText: @Composable () -> Unit = { Text(stringResource(R.string.qso_call_text), color = dim) }

    val lambda_9_plusOkButton: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.ok), color = amber) }

    val lambda_10_plusTitle: @Composable () -> Unit = { Text(stringResource(R.string.plus_title), color = ink) }

    val lambda_11_plusText: @Composable () -> Unit = { Text(stringResource(R.string.plus_text), color = dim) }

    val lambda_12_pttOkButton: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.ok), color = amber) }

    val lambda_13_pttCancelButton: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.cancel), color = dim) }

    val lambda_14_pttConfirmTitle: @Composable () -> Unit = { Text(stringResource(R.string.ptt_confirm_title), color = ink) }

    val lambda_15_pttConfirmText: @Composable () -> Unit = { Text(stringResource(R.string.ptt_confirm_text), color = dim) }

    val lambda_16_closeButton: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.close), color = dim) }

    val lambda_17_srcPickTitle: @Composable () -> Unit = { Text(stringResource(R.string.src_pick_title), color = ink) }

    val lambda_18_srcSearch: @Composable () -> Unit = { Text(stringResource(R.string.src_search), color = faint, fontSize = 13.sp) }
}

/*
 * Holds fixed text slots as composable lambdas that are created once with the object, so callers
 * pass the same instances on every recomposition instead of building new lambdas.
 */
package com.obmedor.remote

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource

internal object ComposableSingletonsPairScreen {
  /**
   * Lambdas with a RowScope receiver fit Material3 Button content slots, which take that receiver;
   * the ones without a receiver fit plain composable slots.
   */
  val okButtonText: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.ok), color = amber)
  }

  val scanButtonText: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.pair_scan))
  }

  val callHintText: @Composable () -> Unit = {
    Text(text = stringResource(R.string.call_hint))
  }

  /**
   * Color.White is fixed here, so this title ignores theme colors.
   */
  val callTitleText: @Composable () -> Unit = {
    Text(text = stringResource(R.string.call_title), color = Color.White)
  }

  val connectButtonText: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.pair_connect))
  }

  val codeHintText: @Composable () -> Unit = {
    Text(text = stringResource(R.string.pair_code_hint))
  }

  val listenOnlyButtonText: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.pair_listen_only))
  }

  val cancelButtonText: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.cancel))
  }

  /**
   * Uses the same string as cancelButtonText; only the dim color differs.
   */
  val dimCancelButtonText: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(R.string.cancel), color = dim)
  }
}

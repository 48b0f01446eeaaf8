/*
 * Text button, labelled with the done string, that closes the queue by setting showQueue to false.
 */
package com.torrizo.mp3

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource

@Composable
internal fun QueueDismissButton(showQueue: MutableState<Boolean>) {
    TextButton(onClick = { showQueue.value = false }) { Text(stringResource(R.string.done)) }
}

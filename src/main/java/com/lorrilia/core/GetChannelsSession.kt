/*
 * Gets a session inside runInterruptible, storing each stage key in processStage and passing its
 * localized text to onStage.
 */
package com.lorrilia.core

import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.runInterruptible

internal suspend fun StbMacClient.getChannelsSession(
    playlist: IptvPlaylist,
    processStage: AtomicReference<String>,
    onStage: (String) -> Unit,
): StbMacClient.Session {
    return runInterruptible {
        ensureSession(playlist, true) {
            processStage.set(it)
            onStage(AppText.get(it))
        }
    }
}

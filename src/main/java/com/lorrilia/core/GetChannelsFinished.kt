/*
 * Runs the on-demand catalog fetch and, if the playlist imports series, a series fetch
 * concurrently in the given scope, then appends both results to the shared stream list.
 */
package com.lorrilia.core

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.sync.Semaphore

internal suspend fun StbMacClient.getChannelsFinished(
    scope: CoroutineScope,
    playlist: IptvPlaylist,
    vodFailure: (Exception) -> Unit,
    seriesFailure: (Exception) -> Unit,
    semaphore: Semaphore,
    session: StbMacClient.Session,
    streams: MutableList<IptvStream>,
): Boolean {
    val vodJob = scope.async {
        scope.fetchVodChannels(this@getChannelsFinished, playlist, semaphore, vodFailure, session)
    }
    val seriesJob = if (playlist.importSeries) {
        scope.async {
            scope.fetchSeriesChannels(this@getChannelsFinished, playlist, semaphore, seriesFailure, session)
        }
    } else {
        null
    }
    // VOD results are awaited first, keeping movies only with importMovies and series entries only
    // with importSeries.
    streams += vodJob.await().filter {
        (it.type == IptvContentType.MOVIE && playlist.importMovies) ||
            (it.type == IptvContentType.SERIES && playlist.importSeries)
    }
    seriesJob?.await()?.let { streams += it }
    return true
}

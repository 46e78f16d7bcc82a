/*
 * Loads an STB portal playlist into one flat stream list. A session call under a 40-second limit
 * yields the base used to resolve logos. Live channels are then fetched under 60 seconds, and the
 * movie and series library under 120 seconds, with all fetches sharing one six-permit semaphore. A
 * session timeout throws, while later failures go to onFailure and keep the streams already
 * collected.
 */
package com.lorrilia.core

import java.io.InterruptedIOException
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.coroutines.coroutineContext

/**
 * يفتح جلسة البوابة ثم يجلب القنوات المباشرة والمكتبة (أفلام ومسلسلات) حسب إعدادات القائمة.
 * انتهاء مهلة الجلسة يرمي StageFailure، أما فشل كل مرحلة لاحقة فيُبلَّغ عبر onFailure.
 */
internal suspend fun StbMacClient.loadChannels(
    playlist: IptvPlaylist,
    onStage: (String) -> Unit,
    onFailure: (IptvContentType, Exception) -> Unit
): List<IptvStream> {
    // getChannelsSession advances this, so a timeout names the last stage reached instead of always the
    // handshake.
    val stageRef = AtomicReference("r17_stb_handshake")
    val base = withTimeoutOrNull(40_000L) {
        getChannelsSession(playlist, stageRef, onStage)
    } ?: throw StbMacClient.StageFailure(stageRef.get(), AppText.get("vm_err_timeout"))
    val streams = mutableListOf<IptvStream>()
    // One pool of six permits is shared by the live, movie and series fetch calls below.
    val semaphore = Semaphore(6)
    val liveStage = "r17_stb_live"
    val libraryStage = "r17_stb_library"

    // بوابات فضاءات منفصلة: فشل جلب البثّ لا يعطّل إدخال الليبراري (والعكس).
    fun liveFail(error: Exception) =
        onFailure(IptvContentType.LIVE, StbMacClient.StageFailure(liveStage, failureDetail(error), error))
    fun vodFail(error: Exception) {
        if (playlist.importMovies) {
            onFailure(IptvContentType.MOVIE, StbMacClient.StageFailure(libraryStage, failureDetail(error), error))
        }
        if (playlist.importSeries) {
            onFailure(IptvContentType.SERIES, StbMacClient.StageFailure(libraryStage, failureDetail(error), error))
        }
    }
    // Reports only SERIES, unlike vodFail, which may report both MOVIE and SERIES.
    fun libFail(error: Exception) {
        onFailure(IptvContentType.SERIES, StbMacClient.StageFailure(libraryStage, failureDetail(error), error))
    }

    if (playlist.importLive) {
        onStage(AppText.get(liveStage))
        val (genres, channels) = withTimeoutOrNull(60_000L) {
            getChannelsLive(playlist, semaphore, ::liveFail, onFailure, liveStage)
        } ?: run {
            // A live timeout is reported as an InterruptedIOException and treated as empty genres
            // and channels, so the library stage still runs.
            liveFail(InterruptedIOException())
            Pair(emptyMap(), emptyList())
        }
        val seen = HashSet<String>()
        channels.forEach {
            // Lets cancellation stop a long channel list between items.
            coroutineContext.ensureActive()
            val id = XtreamClient.str(it, "id") ?: return@forEach
            val cmd = XtreamClient.str(it, "cmd") ?: return@forEach
            // Duplicate ids keep only the first channel; for example, two entries with id 7 yield
            // a single stb_live_7.
            if (!seen.add(id)) return@forEach
            streams += IptvStream(
                streamId = "stb_live_$id",
                name = XtreamClient.str(it, "name") ?: AppText.get("stb_channel_n", id),
                logoUrl = resolveLogo(base, XtreamClient.str(it, "logo")),
                streamUrl = StbMacClient.buildStreamUrl(playlist.id, "itv", cmd),
                categoryId = genres[XtreamClient.str(it, "tv_genre_id")] ?: AppText.get("stb_live_tv_up"),
                type = IptvContentType.LIVE,
                epgChannelId = XtreamClient.str(it, "xmltv_id"),
                channelNumber = XtreamClient.int(it, "number"),
                catchupDays = if (XtreamClient.str(it, "tv_archive") == "1" ||
                    XtreamClient.str(it, "enable_tv_archive") == "1"
                ) {
                    // Archive days come from tv_archive_duration only when either archive flag is
                    // "1"; a missing duration gives 0.
                    XtreamClient.int(it, "tv_archive_duration") ?: 0
                } else {
                    0
                }
            )
        }
    }

    // With neither library kind enabled, only live streams are returned and no library stage is
    // announced.
    if (!playlist.importMovies && !playlist.importSeries) return streams

    onStage(AppText.get(libraryStage))
    withTimeoutOrNull(120_000L) {
        // catalogPart rethrows cancellation and reports any other failure.
        if (playlist.importMovies) {
            catalogPart(::vodFail) {
                streams += fetchVodChannels(this@loadChannels, playlist, semaphore, ::vodFail, base)
            }
        }
        if (playlist.importSeries) {
            catalogPart(::libFail) {
                fetchSeriesChannels(this@loadChannels, playlist, semaphore, ::libFail, base)
                    .forEach { item -> streams += item }
            }
        }
        // A non-null result marks completion, so only a 120-second timeout reaches vodFail; movies
        // added before a series timeout stay in streams.
        true
    } ?: vodFail(InterruptedIOException())
    return streams
}

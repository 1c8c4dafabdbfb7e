/*
 * Keeps the TV provider's Watch Next table in step with watched channels, and does so only on API
 * 26 and above. Each record or clear call becomes a task on one background thread. A record
 * deletes any row with the same playlist:id key, inserts a fresh row stamped with the current
 * time, then trims the table to the LIMIT newest rows. Once close() is called, new and queued work
 * is dropped without notice, and task failures are swallowed, with a log line only in debug
 * builds.
 */
package com.tellanex.tvplayer

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.media.tv.TvContract
import android.net.Uri
import android.os.Build
import android.util.Log
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import org.json.JSONObject

// Fills the TV home screen's Watch Next row with recently watched channels, keeping at most
// LIMIT rows, most recently engaged first.
class WatchNext(context: Context) {
  private companion object {
    // Most rows kept in Watch Next.
    const val LIMIT = 5
  }

  private val resolver = context.applicationContext.contentResolver
  private val packageName = context.packageName

  @Volatile private var closed = false

  // Provider work runs on one background thread, so engagements are applied in order.
  private val worker = Executors.newSingleThreadExecutor()

  /**
   * The JSON is parsed inside the task, so malformed input ends as a swallowed exception rather
   * than reaching the caller.
   */
  fun record(json: String) = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { background { add(JSONObject(json)) } } else Unit

  fun clear() = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { background { rows().forEach { delete(it.id) } } } else Unit

  private fun background(work: () -> Unit) {
    // closed is checked before queuing and again when the task starts. A task that reaches the
    // worker after close() is therefore skipped, and execute() after shutdownNow() throws
    // RejectedExecutionException, which is ignored.
    if (closed) return
    try {
      worker.execute {
        if (closed) return@execute
        try { work() } catch (e: Exception) { if (BuildConfig.DEBUG) Log.d("LumaTV", "watch next failed: ${e.javaClass.simpleName}") }
      }
    } catch (_: RejectedExecutionException) {}
  }

  fun close() { closed = true; worker.shutdownNow() }

  private fun add(channel: JSONObject) {
    val playlist = channel.optString("playlistId")
    val id = channel.optString("id")
    if (playlist.isEmpty() || id.isEmpty()) return
    // For example, playlist "p1" and id "42" give "p1:42", which is stored as internal_provider_id
    // and matched here to find the row to replace.
    val key = "$playlist:$id"

    // Replace any existing row for this channel.
    rows().filter { it.key == key }.forEach { delete(it.id) }

    val intent = Intent(Intent.ACTION_VIEW, Uri.Builder().scheme("lumatv").authority("channel")
      .appendQueryParameter("playlist", playlist).appendQueryParameter("id", id).build())
      .setPackage(packageName)

    val row = ContentValues().apply {
      put("type", TvContract.WatchNextPrograms.TYPE_CHANNEL)
      put("live", 1)
      put("watch_next_type", TvContract.WatchNextPrograms.WATCH_NEXT_TYPE_CONTINUE)
      put("title", channel.optString("name").ifBlank { id })
      put("poster_art_aspect_ratio", TvContract.WatchNextPrograms.ASPECT_RATIO_16_9)
      val logo = channel.optString("logo")
      // Only http(s) logos are used as poster art.
      if (logo.startsWith("http://") || logo.startsWith("https://")) {
        put("poster_art_uri", logo)
      }
      put("intent_uri", intent.toUri(Intent.URI_INTENT_SCHEME))
      put("internal_provider_id", key)
      put("last_engagement_time_utc_millis", System.currentTimeMillis())
    }
    // After this insert there can be LIMIT + 1 rows; with six rows, sorting newest first and
    // dropping five leaves only the oldest, which is then deleted.
    resolver.insert(TvContract.WatchNextPrograms.CONTENT_URI, row)

    // Keep only the LIMIT most recently engaged rows.
    rows().sortedByDescending { it.engaged }.drop(LIMIT).forEach { delete(it.id) }
  }

  private fun rows(): List<Row> {
    val cursor = resolver.query(TvContract.WatchNextPrograms.CONTENT_URI,
      arrayOf("_id", "internal_provider_id", "last_engagement_time_utc_millis"), null, null, null) ?: return emptyList()
    cursor.use { c ->
      val out = ArrayList<Row>()
      // Columns are read by position, in the projection's order; key stays nullable, so a row
      // without internal_provider_id never matches a channel key.
      while (c.moveToNext()) out += Row(c.getLong(0), c.getString(1), c.getLong(2))
      return out
    }
  }

  private fun delete(id: Long) { resolver.delete(TvContract.buildWatchNextProgramUri(id), null, null) }

  private class Row(val id: Long, val key: String?, val engaged: Long)
}

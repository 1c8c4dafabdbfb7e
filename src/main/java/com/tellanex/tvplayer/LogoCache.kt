/*
 * Keeps a private on-disk cache of logo images fetched over HTTP or HTTPS, with each file named by
 * the SHA-1 hex of its address. request first answers from a fresh cached file through pathFor;
 * otherwise it registers the callback under the address, so concurrent requests for one address
 * share a single transfer on a three-thread pool. The worker follows redirects by hand under one
 * deadline and size limits, re-encodes rasters as downsampled WebP (SVG is kept as is), renames
 * the result into place, trims the directory, then hands a file URI or an empty string to every
 * waiting callback. close sets a volatile flag that is checked throughout, disconnects open
 * connections and stops the pool.
 */
package com.tellanex.tvplayer

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.SystemClock
import android.webkit.CookieManager
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.Collections
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

/** Small private disk cache for downloaded logo images. */
class LogoCache(
    context: Context,
    private val userAgent: String = "LumaTV/${BuildConfig.VERSION_NAME}",
) {
    private val directory = File(context.applicationContext.filesDir, "logos").apply { mkdirs() }
    /**
     * The pool has three threads and a queue bounded at 128; when the queue is full, execute
     * throws RejectedExecutionException, which request handles. Core threads time out after 30
     * idle seconds.
     */
    private val transfers = ThreadPoolExecutor(
        3,
        3,
        IDLE_TIMEOUT_SECONDS,
        TimeUnit.SECONDS,
        ArrayBlockingQueue(128),
    ).apply { allowCoreThreadTimeOut(true) }
    private val lock = Any()
    /**
     * Maps each in-flight address to its waiting callbacks, guarded by lock; trim reads the keys
     * so that it never deletes files of running transfers.
     */
    private val active = HashMap<String, MutableList<(String) -> Unit>>()
    /**
     * Holds every open connection so that close can disconnect them from another thread.
     */
    private val connections = Collections.newSetFromMap(ConcurrentHashMap<HttpURLConnection, Boolean>())
    @Volatile private var closed = false

    /**
     * Returns a file URI only for a non-empty file modified within the last seven days; an empty
     * string means a miss.
     */
    fun pathFor(address: String): String {
        if (closed || !networkAddress(address)) return ""
        val file = File(directory, sha1(address))
        return if (file.isFile && file.length() > 0L && System.currentTimeMillis() - file.lastModified() <= TTL_MS) {
            Uri.fromFile(file).toString()
        } else ""
    }

    fun request(address: String, complete: (String) -> Unit) {
        if (closed || !networkAddress(address)) { complete(""); return }
        pathFor(address).takeIf { it.isNotEmpty() }?.let { complete(it); return }
        synchronized(lock) {
            // Checked again under the lock because close clears active under the same lock;
            // without this check, a callback registered after close would never be called.
            if (closed) { complete(""); return }
            val listeners = active[address]
            // A duplicate request for an address that is already downloading only adds its
            // callback and later receives the same result.
            if (listeners != null) { listeners += complete; return }
            active[address] = mutableListOf(complete)
        }
        try { transfers.execute {
            val destination = File(directory, sha1(address))
            val result = try {
                // The worker's own address is still in active here, so trim skips this transfer's
                // files.
                if (download(address, destination) && !closed) { trim(); Uri.fromFile(destination).toString() } else ""
            } catch (_: Exception) { "" }
            // Listeners are removed before they are called, so a later request either hits the
            // cache or starts a new transfer; after close, no callback runs.
            val listeners = synchronized(lock) { active.remove(address).orEmpty() }
            if (!closed) listeners.forEach { it(result) }
        } } catch (_: RejectedExecutionException) {
            // Runs when the queue is full or the pool is shut down: each callback waiting on this
            // address receives an empty string.
            val listeners = synchronized(lock) { active.remove(address).orEmpty() }
            listeners.forEach { it("") }
        }
    }

    private fun networkAddress(value: String): Boolean =
        value.length <= MAX_URL_CHARS &&
            (value.startsWith("http://") || value.startsWith("https://"))

    private fun download(address: String, destination: File): Boolean {
        // Redirects are followed manually so every hop keeps the cooperative
        // deadline and cancellation checks that wrap the transfer itself.
        var url = URL(address)
        var connection: HttpURLConnection? = null
        // A single deadline covers every hop and the body read. Each hop's timeouts are clamped to
        // the time left; for example, with 4000 ms remaining, the connect and read timeouts both
        // become 4000.
        val deadline = SystemClock.elapsedRealtime() + TOTAL_TIMEOUT_MILLIS
        // Allows at most six requests, the original plus five redirects; a redirect answer on the
        // sixth fails.
        for (redirect in 0 until 6) {
            // The protocol is checked on every hop, so a redirect to a non-HTTP scheme ends the
            // download.
            if (closed || url.protocol !in listOf("http", "https")) return false
            val remainingMs = (deadline - SystemClock.elapsedRealtime()).toInt()
            if (remainingMs <= 0) return false
            val opened = url.openConnection() as HttpURLConnection
            connections += opened
            opened.apply {
                connectTimeout = minOf(CONNECT_TIMEOUT_MS, remainingMs)
                readTimeout = minOf(READ_TIMEOUT_MS, remainingMs)
                instanceFollowRedirects = false
                setRequestProperty("User-Agent", userAgent)
                CookieManager.getInstance().getCookie(url.toString())?.let {
                    setRequestProperty("Cookie", it)
                }
            }
            val redirected: Boolean
            try {
                // Reading responseCode sends the request. On failure, the connection is
                // unregistered and closed before rethrowing, and request turns the exception into
                // an empty string.
                redirected = opened.responseCode in 300..399
            } catch (error: Exception) {
                connections -= opened
                opened.disconnect()
                throw error
            }
            if (!redirected) {
                connection = opened
                break
            }
            val location = opened.getHeaderField("Location")
            connections -= opened
            opened.disconnect()
            if (redirect == 5 || location.isNullOrBlank()) return false
            // Location is resolved against the current URL, so relative redirects work.
            url = URL(url, location)
        }
        val current = connection ?: return false
        // The temporary names start with the same hash, so trim ties them to the same address.
        val temporary = File(destination.path + ".part")
        val raster = File(destination.path + ".ready")
        try {
            // contentLength is -1 when unknown and passes this check; the byte count in the read
            // loop then enforces the limit.
            if (closed || current.responseCode != HttpURLConnection.HTTP_OK ||
                current.contentLength > MAX_DOWNLOAD_BYTES) return false
            // Strips parameters, so "image/png; charset=x" becomes "image/png".
            val type = current.contentType?.substringBefore(';')?.trim().orEmpty()
            if (!type.startsWith("image/")) return false
            current.inputStream.use { input ->
                temporary.outputStream().use { output ->
                    val buffer = ByteArray(IO_BUFFER_SIZE)
                    var total = 0
                    while (true) {
                        // Checked before every read, so the deadline fires only between reads; a
                        // blocked read is bounded by readTimeout.
                        if (closed || Thread.currentThread().isInterrupted ||
                            SystemClock.elapsedRealtime() > deadline) {
                            throw IOException("Image cancelled")
                        }
                        val read = input.read(buffer)
                        if (read < 0) break
                        total += read
                        if (total > MAX_DOWNLOAD_BYTES) throw IOException("Image too large")
                        output.write(buffer, 0, read)
                    }
                }
            }
            if (temporary.length() == 0L || closed) return false
            // Decodable rasters are re-encoded as downsampled WebP; SVG
            // payloads are kept as downloaded.
            val shrunk = shrink(temporary, raster)
            if (!shrunk && type != "image/svg+xml") return false
            return (if (shrunk) raster else temporary).renameTo(destination)
        } finally {
            // Both temporaries are always removed; after a successful rename, the renamed one is
            // already gone under its old name.
            temporary.delete()
            raster.delete()
            connections -= current
            current.disconnect()
        }
    }

    /**
     * Returns false when the bounds cannot be read, as for SVG, or when the image exceeds 24 Mi
     * pixels.
     */
    private fun shrink(source: File, target: File): Boolean {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(source.path, bounds)
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0 ||
            bounds.outWidth.toLong() * bounds.outHeight > MAX_PIXELS) return false
        // Largest power-of-two subsampling that keeps the longest side at least MAX_SIDE.
        val largestSide = maxOf(bounds.outWidth, bounds.outHeight)
        var sampleSize = 1
        // For a longest side of 2000, 2000/2=1000 ≥ 512 gives 2; 2000/4=500 < 512 stops there, so
        // decoding yields about 1000 px, which the scaling step below brings to 512.
        while (largestSide / (sampleSize * 2) >= MAX_SIDE) sampleSize *= 2
        val decoded = BitmapFactory.decodeFile(source.path,
            BitmapFactory.Options().apply { inSampleSize = sampleSize }) ?: return false
        var output = decoded
        try {
            val factor = MAX_SIDE.toFloat() / maxOf(decoded.width, decoded.height)
            // A factor below 1 scales the longer side to 512 and keeps each side at least 1 pixel.
            output = if (factor >= 1f) decoded else Bitmap.createScaledBitmap(decoded,
                (decoded.width * factor).toInt().coerceAtLeast(1),
                (decoded.height * factor).toInt().coerceAtLeast(1), true)
            return target.outputStream().use {
                output.compress(Bitmap.CompressFormat.WEBP, WEBP_QUALITY, it)
            }
        } finally {
            // The scaled copy is recycled separately only when it is a distinct bitmap.
            if (output !== decoded) output.recycle()
            decoded.recycle()
        }
    }

    /**
     * Deletes the oldest files first until the total is at most 256 MiB, and deletes .part and
     * .ready files older than 60 s regardless of the total. Skipped active files still count
     * toward the total.
     */
    @Synchronized fun trim() {
        // The hash before the first dot matches the final, .part and .ready names alike.
        val protectedNames = synchronized(lock) { active.keys.map { sha1(it) }.toSet() }
        val files = directory.listFiles()?.sortedBy { it.lastModified() } ?: return
        var remaining = files.sumOf { it.length() }
        for (file in files) {
            val interrupted = file.name.endsWith(".part") || file.name.endsWith(".ready")
            val activeTransfer = file.name.substringBefore('.') in protectedNames
            if (activeTransfer) continue
            val orphaned = interrupted && System.currentTimeMillis() - file.lastModified() > TEMPORARY_TTL_MS
            if (!orphaned && remaining <= CAP_BYTES) continue
            val size = file.length()
            if (file.delete()) remaining -= size
        }
    }

    /**
     * Irreversible: later calls return empty strings, and callbacks still pending are never
     * called.
     */
    fun close() {
        closed = true
        connections.forEach { it.disconnect() }
        transfers.shutdownNow()
        synchronized(lock) { active.clear() }
    }

    /**
     * Produces a 40-character lowercase hex name using UTF-8 bytes.
     */
    private fun sha1(text: String): String = MessageDigest.getInstance("SHA-1")
        .digest(text.toByteArray())
        .joinToString("") { "%02x".format(it) }

    companion object {
        private const val CAP_BYTES = 256L * 1024L * 1024L
        private const val TTL_MS = 7L * 24L * 60L * 60L * 1000L
        private const val TEMPORARY_TTL_MS = 60_000L
        private const val MAX_URL_CHARS = 8_000
        private const val MAX_DOWNLOAD_BYTES = 8 * 1024 * 1024
        private const val IO_BUFFER_SIZE = 32 * 1024
        /**
         * Checked against the decoded bounds before any pixels are allocated.
         */
        private const val MAX_PIXELS = 24L * 1024L * 1024L
        private const val MAX_SIDE = 512
        private const val WEBP_QUALITY = 90
        private const val IDLE_TIMEOUT_SECONDS = 30L
        private const val CONNECT_TIMEOUT_MS = 10_000
        private const val READ_TIMEOUT_MS = 15_000
        private const val TOTAL_TIMEOUT_MILLIS = 30_000L
    }
}

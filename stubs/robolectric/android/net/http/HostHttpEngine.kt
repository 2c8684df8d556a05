// Stand-in for the platform's HttpEngine (Cronet), which the host lacks: a small engine doing real
// HTTP(S) over HttpURLConnection with only what NativeMediaTransport calls. Requests are GETs with
// the headers given; a redirect is reported and not followed; the body is read into the caller's
// buffers; every callback runs on the caller's executor. It lives in android.net.http because the
// request classes' constructors are package-private there.
package android.net.http

import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.nio.ByteBuffer
import java.util.concurrent.Executor
import java.util.concurrent.Executors

/**
 * Every member that calls this throws, unlike the platform's HttpEngine, UrlRequest.Builder,
 * UrlRequest and UrlResponseInfo, which implement them. This includes followRedirect, so a caller
 * that tries to follow a reported redirect fails here instead of going on with the request.
 */
private fun unsupported(): Nothing = throw UnsupportedOperationException("Not used by the app")

class HostHttpEngine : HttpEngine() {
    override fun newUrlRequestBuilder(url: String, executor: Executor, callback: UrlRequest.Callback): UrlRequest.Builder =
        HostRequestBuilder(url, executor, callback)
    override fun shutdown() = unsupported()
    override fun openConnection(url: URL) = unsupported()
    override fun createUrlStreamHandlerFactory() = unsupported()
    override fun newBidirectionalStreamBuilder(url: String, executor: Executor, callback: BidirectionalStream.Callback) = unsupported()
}

private class HostRequestBuilder(
    private val url: String, private val executor: Executor, private val callback: UrlRequest.Callback,
) : UrlRequest.Builder() {
    private val headers = mutableListOf<Pair<String, String>>()
    private var cacheDisabled = false

    override fun addHeader(header: String, value: String) = apply { headers += header to value }
    override fun setCacheDisabled(disableCache: Boolean) = apply { cacheDisabled = disableCache }
    override fun build(): UrlRequest = HostUrlRequest(url, executor, callback, headers.toList(), cacheDisabled)
    override fun setHttpMethod(method: String) = unsupported()
    override fun setPriority(priority: Int) = unsupported()
    override fun setUploadDataProvider(provider: UploadDataProvider, executor: Executor) = unsupported()
    override fun setDirectExecutorAllowed(allowDirectExecutor: Boolean) = unsupported()
    override fun bindToNetwork(network: android.net.Network?) = unsupported()
    override fun setTrafficStatsTag(tag: Int) = unsupported()
    override fun setTrafficStatsUid(uid: Int) = unsupported()
}

private class HostUrlRequest(
    private val url: String, private val executor: Executor, private val callback: UrlRequest.Callback,
    private val headers: List<Pair<String, String>>, private val cacheDisabled: Boolean,
) : UrlRequest() {
    @Volatile private var done = false
    @Volatile private var canceled = false
    @Volatile private var connection: HttpURLConnection? = null
    private var body: InputStream? = null
    private var info: UrlResponseInfo? = null

    override fun start() = io.execute {
        try {
            val open = (URL(url).openConnection() as HttpURLConnection).apply {
                instanceFollowRedirects = false
                useCaches = !cacheDisabled
                for ((name, value) in headers) addRequestProperty(name, value)
            }
            connection = open
            val status = open.responseCode
            val response = HostResponseInfo(status, open.headerFields.filterKeys { it != null })
            info = response
            val location = open.getHeaderField("Location")
            if (status in 300..399 && location != null) {
                dispatch { callback.onRedirectReceived(this, response, URL(URL(url), location).toString()) }
            } else {
                body = if (status >= 400) open.errorStream ?: InputStream.nullInputStream() else open.inputStream
                dispatch { callback.onResponseStarted(this, response) }
            }
        } catch (error: IOException) {
            fail(error)
        }
    }

    override fun read(buffer: ByteBuffer) = io.execute {
        try {
            val bytes = ByteArray(buffer.remaining())
            val count = body!!.read(bytes)
            if (count < 0) {
                done = true
                connection?.disconnect()
                dispatch { callback.onSucceeded(this, info!!) }
            } else {
                buffer.put(bytes, 0, count)
                dispatch { callback.onReadCompleted(this, info!!, buffer) }
            }
        } catch (error: IOException) {
            fail(error)
        }
    }

    override fun cancel() {
        if (done) return
        canceled = true
        done = true
        // Closing the connection waits for a read in flight, so it runs on the io threads: as on a
        // device, cancel returns at once.
        io.execute { connection?.disconnect() }
        executor.execute { callback.onCanceled(this, info) }
    }

    override fun isDone() = done

    private fun fail(error: Exception) {
        if (done) return
        done = true
        connection?.disconnect()
        executor.execute { callback.onFailed(this, info, HttpException(error.message, error)) }
    }

    /** Runs a callback on the caller's executor; a callback that throws fails the request. */
    private fun dispatch(call: () -> Unit) = executor.execute {
        if (!canceled) try { call() } catch (error: Exception) { fail(error) }
    }

    override fun getHttpMethod() = unsupported()
    override fun getHeaders() = unsupported()
    override fun isCacheDisabled() = unsupported()
    override fun isDirectExecutorAllowed() = unsupported()
    override fun getPriority() = unsupported()
    override fun hasTrafficStatsTag() = unsupported()
    override fun getTrafficStatsTag() = unsupported()
    override fun hasTrafficStatsUid() = unsupported()
    override fun getTrafficStatsUid() = unsupported()
    override fun followRedirect() = unsupported()
    override fun getStatus(listener: UrlRequest.StatusListener) = unsupported()

    companion object {
        /** The blocking network reads, off the callers' executor. */
        private val io = Executors.newCachedThreadPool()
    }
}

private class HostResponseInfo(private val status: Int, private val fields: Map<String, List<String>>) : UrlResponseInfo() {
    override fun getHttpStatusCode() = status
    override fun getHeaders(): HeaderBlock = object : HeaderBlock() {
        override fun getAsMap() = fields
        override fun getAsList() = fields.flatMap { (name, values) -> values.map { java.util.AbstractMap.SimpleEntry(name, it) } }
    }
    override fun getUrl() = unsupported()
    override fun getUrlChain() = unsupported()
    override fun getHttpStatusText() = unsupported()
    override fun wasCached() = unsupported()
    override fun getNegotiatedProtocol() = unsupported()
    override fun getReceivedByteCount() = unsupported()
}

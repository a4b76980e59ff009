package ai.lanvera.mobile

import android.content.ClipData
import android.content.ClipboardManager
import android.content.ContentResolver
import android.content.Context
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Base64
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver

import androidx.core.view.OnReceiveContentListener
import androidx.core.view.ViewCompat

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.LifecycleEventListener
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.modules.core.DeviceEventManagerModule

import java.io.File
import java.util.WeakHashMap

/**
 * Declared to the platform as the content types the hooked fields accept through the
 * receive-content listener.
 */
private val PASTE_MIME_TYPES = arrayOf("image/*", "text/html")

/**
 * Native Android module for clipboard image paste support.
 *
 * This module:
 * 1. Automatically hooks into all ReactEditText fields for paste events
 * 2. Extracts image URIs from clipboard content
 * 3. Saves pasted images to cache and emits file:// URIs to JS
 * 4. Provides getClipboardHtml() so JS can read the clipboard HTML
 */
class ClipboardImagePasteModule(private val reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext), LifecycleEventListener {

    // JS looks the module up by this name.
    override fun getName(): String = "ClipboardImagePaste"

    override fun initialize() {
        super.initialize()
        // Registering here lets onHostResume, onHostPause and onHostDestroy drive installing and
        // removing the paste hook.
        reactContext.addLifecycleEventListener(this)
    }

    @ReactMethod
    fun getClipboardImage(promise: Promise) {
        // A worker thread is used because readClipboardImages reads streams, writes files and,
        // with no remoteUrls list, downloads URLs inline.
        Thread {
            try {
                val images = readClipboardImages()
                // Resolves with only the first image in extraction order, or null when there is
                // none.
                promise.resolve(images.firstOrNull()?.toWritableMap())
            } catch (error: Exception) {
                // Failures resolve null instead of rejecting, so JS sees "no image" either way.
                promise.resolve(null)
            }
        }.start()
    }

    /**
     * Returns the full local image list for the current clipboard.
     */
    @ReactMethod
    fun pasteClipboardImages(promise: Promise) {
        Thread {
            try {
                val images = readClipboardImages()
                val array = Arguments.createArray()
                images.forEach { array.pushMap(it.toWritableMap()) }
                promise.resolve(array)
            } catch (error: Exception) {
                // Unlike getClipboardImage, a failure here reaches JS as a rejection with this
                // code.
                promise.reject("CLIPBOARD_PASTE_FAILED", error.message, error)
            }
        }.start()
    }

    /**
     * Returns the raw HTML from the clipboard, if present.
     */
    @ReactMethod
    fun getClipboardHtml(promise: Promise) {
        // Runs on the calling thread, since it only reads text from the clip.
        try {
            val clipboard = reactContext.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
            val clip = clipboard?.primaryClip
            if (clip == null || clip.itemCount == 0) {
                promise.resolve(null)
                return
            }
            val html = ClipboardImageExtractor.readClipboardHtml(clip)
            // A blank result is turned into null, so JS gets either non-blank HTML or null.
            promise.resolve(html.ifBlank { null })
        } catch (error: Exception) {
            promise.resolve(null)
        }
    }

    // ---- Automatic paste hook ----

    private var layoutListener: ViewTreeObserver.OnGlobalLayoutListener? = null
    // Weak keys let views that leave the hierarchy be collected while still marking the fields
    // that already have the listener.
    private val hookedViews = WeakHashMap<View, Boolean>()

    // Returning null tells the platform the content was handled, while returning the payload
    // passes it on to the default handling.
    private val pasteContentListener = OnReceiveContentListener { view, payload ->
        val clip = payload.clip
        val resolver = reactContext.contentResolver
        // Remote images are downloaded off the UI thread, which may not touch the network.
        val remoteUrls = mutableListOf<String>()
        // Passing the list makes extraction collect http(s) URLs here instead of downloading them.
        val images = extractImagesFromClipData(clip, resolver, remoteUrls)
        if (images.isNotEmpty() || remoteUrls.isNotEmpty()) {
            for (image in images) {
                emitPasteEvent(image)
            }
            if (remoteUrls.isNotEmpty()) {
                // URLs are downloaded one after another on a single thread, and events fire only
                // for successes, after the local images have been emitted.
                Thread { remoteUrls.forEach { url -> downloadClipboardImage(url)?.let(::emitPasteEvent) } }.start()
            }
            // Drop and then restore focus on the field after the paste is consumed
            view.post {
                view.clearFocus()
                // The second post queues requestFocus behind clearFocus, so the field is refocused
                // only after the unfocus has run.
                view.post { view.requestFocus() }
            }
            null // consume the event — prevent native paste
        } else {
            payload // let native paste handle text
        }
    }

    override fun onHostResume() {
        // Fields that already exist are hooked now, and the layout watcher catches fields added
        // later.
        hookEditTexts()
        startWatchingLayout()
    }

    override fun onHostPause() {
        // Only the watcher is removed, and fields that were hooked keep their listener.
        stopWatchingLayout()
    }

    override fun onHostDestroy() {
        stopWatchingLayout()
    }

    private fun startWatchingLayout() {
        val window = reactContext.currentActivity?.window ?: return
        val decorView = window.decorView ?: return
        // Guards against adding a second listener when the host resumes more than once.
        if (layoutListener != null) return

        val listener = ViewTreeObserver.OnGlobalLayoutListener { hookEditTexts() }
        layoutListener = listener
        decorView.viewTreeObserver.addOnGlobalLayoutListener(listener)
    }

    private fun stopWatchingLayout() {
        val listener = layoutListener ?: return
        // The field is cleared first, so a later startWatchingLayout can register again even if
        // the activity has gone.
        layoutListener = null
        val window = reactContext.currentActivity?.window ?: return
        val decorView = window.decorView ?: return
        decorView.viewTreeObserver.removeOnGlobalLayoutListener(listener)
    }

    private fun hookEditTexts() {
        val window = reactContext.currentActivity?.window ?: return
        val decorView = window.decorView ?: return

        fun findEditTexts(view: View) {
            // The view class name is matched as a substring, so any class whose name contains this
            // text qualifies.
            if (view.javaClass.name.contains("ReactEditText")) {
                // Layout passes happen often, and this check keeps the listener from being
                // installed again on the same view.
                if (!hookedViews.containsKey(view)) {
                    hookedViews[view] = true
                    ViewCompat.setOnReceiveContentListener(view, PASTE_MIME_TYPES, pasteContentListener)
                }
            }
            if (view is ViewGroup) {
                for (i in 0 until view.childCount) {
                    // Depth-first recursion covers every descendant of the decor view.
                    findEditTexts(view.getChildAt(i))
                }
            }
        }

        findEditTexts(decorView)
    }

    // The payload uses the same uri, width and height keys as toWritableMap.
    private fun emitPasteEvent(image: SavedClipboardImage) {
        val map = Arguments.createMap().apply {
            putString("uri", image.uri)
            putInt("width", image.width)
            putInt("height", image.height)
        }
        reactContext
            .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
            .emit("onClipboardImagePaste", map)
    }

    // ---- Clipboard extraction ----

    private fun readClipboardImages(): List<SavedClipboardImage> {
        val clipboard = reactContext.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
            ?: return emptyList()
        // Returning an empty list without reading primaryClip keeps callers' "no image" path the
        // same as for an empty clip.
        if (!clipboard.hasPrimaryClip()) return emptyList()

        val clip = clipboard.primaryClip ?: return emptyList()
        val resolver = reactContext.contentResolver
        return extractImagesFromClipData(clip, resolver)
    }

    private fun extractImagesFromClipData(
        clip: ClipData,
        resolver: ContentResolver,
        remoteUrls: MutableList<String>? = null,
    ): List<SavedClipboardImage> {
        // A linked set keeps insertion order (content URIs, then data: images, then downloads) and
        // drops entries equal to one already added.
        val images = linkedSetOf<SavedClipboardImage>()
        val htmlPieces = mutableListOf<String>()

        for (index in 0 until clip.itemCount) {
            val item = clip.getItemAt(index)

            // 1. Content URIs (the standard path)
            item.uri?.let { uri ->
                val mimeType = try { resolver.getType(uri) } catch (_: Exception) { null }
                // Only image/ types are copied, so a content URI typed text/plain is skipped while
                // the item's text is still gathered below.
                if (mimeType?.startsWith("image/") == true) {
                    saveClipboardImage(uri.toString(), resolver, mimeType)?.let(images::add)
                }
            }

            // 2. Gather HTML and text from every item
            item.htmlText?.trim()?.takeIf { it.isNotEmpty() }?.let(htmlPieces::add)
            // Plain text is gathered alongside HTML, so an item with html "<img …>" and text "hi"
            // contributes "<img …>\nhi" to the scan.
            item.text?.toString()?.trim()?.takeIf { it.isNotEmpty() }?.let(htmlPieces::add)
        }

        // 3. Parse HTML for data: URIs and http(s) image URLs
        val html = htmlPieces.joinToString("\n")
        if (html.isNotBlank()) {
            // data: inline images
            val dataUrls = ClipboardImageExtractor.extractDataUrlImages(html)
            for ((mime, base64) in dataUrls) {
                saveClipboardImageFromBase64(base64, mime)?.let(images::add)
            }

            // http/https image URLs
            val httpUrls = ClipboardImageExtractor.extractHttpImageUrls(html)
            for (url in httpUrls) {
                // With no list supplied, as in readClipboardImages, each URL is downloaded here on
                // the current thread.
                if (remoteUrls != null) remoteUrls.add(url) else downloadClipboardImage(url)?.let(images::add)
            }
        }

        return images.toList()
    }

    private fun saveClipboardImage(
        uriString: String,
        resolver: ContentResolver,
        mimeType: String,
    ): SavedClipboardImage? {
        val uri = Uri.parse(uriString)
        val stream = try {
            resolver.openInputStream(uri)
        } catch (_: Exception) { null } ?: return null
        // The whole stream is read into memory before anything is decoded.
        val bytes = stream.use { it.readBytes() }
        // An empty stream yields null, so nothing is written to the cache for it.
        if (bytes.isEmpty()) return null

        return saveClipboardImageBytes(bytes, mimeType)
    }

    private fun saveClipboardImageFromBase64(base64: String, mimeType: String): SavedClipboardImage? {
        return try {
            val bytes = Base64.decode(base64, Base64.DEFAULT)
            if (bytes.isEmpty()) return null
            saveClipboardImageBytes(bytes, mimeType)
        } catch (_: Exception) { null }
    }

    private fun saveClipboardImageBytes(bytes: ByteArray, mimeType: String): SavedClipboardImage? {
        // Decoding only the bounds gives the dimensions without allocating pixels.
        val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)
        val width = options.outWidth
        val height = options.outHeight
        // Bytes that do not decode leave outWidth and outHeight non-positive, so non-image data
        // returns null and is never written.
        if (width <= 0 || height <= 0) return null

        val extension = ClipboardImageExtractor.extensionForMime(mimeType)
        // createTempFile picks a unique name in the cache dir, such as
        // clipboard_paste_<digits>.png.
        val file = File.createTempFile("clipboard_paste_", ".$extension", reactContext.cacheDir)
        file.outputStream().use { it.write(bytes) }

        return SavedClipboardImage(
            uri = "file://" + file.absolutePath,
            width = width,
            height = height,
        )
    }

    private fun downloadClipboardImage(urlString: String): SavedClipboardImage? {
        return try {
            val url = java.net.URL(urlString)
            val conn = (url.openConnection() as java.net.HttpURLConnection).apply {
                // Connect and read timeouts are 15000 ms each.
                connectTimeout = 15000
                readTimeout = 15000
                instanceFollowRedirects = true
                setRequestProperty("User-Agent", "LanveraAI/1.0")
            }
            conn.connect()
            // Any status outside 2xx, for example 404 or 500, yields null.
            if (conn.responseCode !in 200..299) {
                conn.disconnect()
                return null
            }

            val bytes = conn.inputStream.use { it.readBytes() }
            conn.disconnect()
            if (bytes.isEmpty()) return null

            // The header value is passed on as is, and image/jpeg is assumed only when the
            // response has none.
            val contentType = conn.contentType ?: "image/jpeg"
            saveClipboardImageBytes(bytes, contentType)
        } catch (_: Exception) { null }
    }

    // These are the same keys emitPasteEvent sends, so the promise results and the events have one
    // shape.
    private fun SavedClipboardImage.toWritableMap() = Arguments.createMap().apply {
        putString("uri", uri)
        putInt("width", width)
        putInt("height", height)
    }
}

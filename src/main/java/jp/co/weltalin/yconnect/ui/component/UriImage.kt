/*
 * Shows an image named by a URI string, or a placeholder when the string is null, unrecognised or
 * fails to load. The helpers below classify the URI by the "file" scheme and its first path
 * segment. Resource URIs are resolved to a resource ID and painted at once. Asset URIs are decoded
 * off the main thread, with nothing drawn until loading ends.
 */
package jp.co.weltalin.yconnect.ui.component

import android.content.Context
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.runtime.Composable
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.core.net.toUri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.FileNotFoundException

/**
 * リソース/アセットからのURL文字列をImageへ表示する
 */
@Composable
fun UriImage(
    uriString: String?,
    modifier: Modifier = Modifier,
    contentDescription: String? = null,
    contentScale: ContentScale = ContentScale.Fit,
    placeholder: @Composable () -> Unit = { DefaultImage() },
) {
    if (uriString == null) {
        placeholder()
        return
    }
    val context = LocalContext.current
    val uri = remember(uriString) { uriString.toUri() }

    when {
        isResourceUri(uri) -> {
            // Keyed only on uriString, so the lookup runs once per string rather than on every
            // recomposition.
            val resId = remember(uriString) { getResourceId(context, uri) }

            // Zero means no resource matched, either from getIdentifier or from a path too short
            // to parse.
            if (resId != 0) {
                Image(
                    painter = painterResource(id = resId),
                    contentDescription = contentDescription,
                    modifier = modifier,
                    contentScale = contentScale,
                )
            } else {
                placeholder()
            }
        }

        isAssetUri(uri) -> {
            val assetPath = remember(uriString) { getAssetPath(uri) }
            // The state starts at null, meaning still loading, and the load restarts whenever
            // assetPath changes.
            val imageResState = produceState<Result<ImageBitmap>?>(
                initialValue = null,
                assetPath
            ) {
                value = withContext(Dispatchers.IO) {
                    // A failure to open the asset, or a null result from decodeStream, ends up as
                    // a failed Result instead of being thrown.
                    runCatching {
                        context.assets.open(assetPath).use { inputStream ->
                            BitmapFactory.decodeStream(inputStream)?.asImageBitmap()
                                ?: throw FileNotFoundException("Decode failed: $assetPath")
                        }
                    }
                }
            }.value

            // While the state is still null nothing is drawn, not even the placeholder.
            imageResState?.let { result ->
                if (result.isSuccess) {
                    Image(
                        bitmap = result.getOrThrow(),
                        contentDescription = contentDescription,
                        modifier = modifier,
                        contentScale = contentScale
                    )
                } else {
                    placeholder()
                }
            }
        }

        else -> {
            placeholder()
        }
    }
}

private fun isAssetUri(uri: Uri): Boolean {
    val pathSegments = uri.pathSegments
    return uri.scheme == "file" && pathSegments.firstOrNull() == "android_asset"
}

private fun isResourceUri(uri: Uri): Boolean {
    val pathSegments = uri.pathSegments
    return uri.scheme == "file" && pathSegments.firstOrNull() == "android_res"
}

private fun getResourceId(context: Context, uri: Uri): Int {
    val pathSegments = uri.pathSegments

    return if (pathSegments.size >= 3) {
        val type = pathSegments[1]
        // Only the last extension is stripped, and a name with no dot is kept whole.
        val resourceName = pathSegments
            .drop(2)
            .joinToString("/")
            .substringBeforeLast('.')

        context.resources.getIdentifier(resourceName, type, context.packageName)
    } else {
        0
    }
}

private fun getAssetPath(uri: Uri): String {
    val pathSegments = uri.pathSegments

    return if (pathSegments.size >= 2) {
        pathSegments.drop(1).joinToString("/")
    } else {
        ""
    }
}

/*
 * Plugs the app's HTTP client into Glide so that image downloads run through the same client used
 * for API calls. Glide calls registerComponents while it builds its component registry.
 */
package galsatia.pgs.com.galsatia.components.network.glide

import android.content.Context

import com.bumptech.glide.Glide
import com.bumptech.glide.Registry
import com.bumptech.glide.integration.okhttp3.OkHttpGlideModule
import com.bumptech.glide.integration.okhttp3.OkHttpUrlLoader
import com.bumptech.glide.load.model.GlideUrl

import java.io.InputStream

import okhttp3.Call

import galsatia.pgs.com.galsatia.components.network.retrofit.ApiClient

class GlideModule : OkHttpGlideModule() {
    // Loads Glide URLs through the app's shared HTTP client
    override fun registerComponents(context: Context, glide: Glide, registry: Registry) {
        // replace removes any earlier loaders for GlideUrl to InputStream, so this OkHttp factory
        // is the only one Glide uses for these models.
        registry
                .replace(GlideUrl::class.java, InputStream::class.java,
                        OkHttpUrlLoader.Factory(ApiClient.getInstance(context).httpClient as Call.Factory))
    }
}

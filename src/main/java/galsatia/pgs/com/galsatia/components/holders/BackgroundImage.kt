/*
 * Finds an itinerary's background image asset and turns it into a Glide request for the local
 * file, with an optional blur transformation. The first asset found is cached in a synchronized
 * holder, so later loadBackground calls skip the repository. Assigning a different timestamp
 * clears that cached asset, and the timestamp is also part of the cache signature. Logo loading is
 * a separate path: the logo asset query runs on the io scheduler, and the result is delivered on
 * the main thread to an observer that decodes, scales and sets the bitmap on an ImageView.
 */
package galsatia.pgs.com.galsatia.components.holders

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.Drawable
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.Priority
import com.bumptech.glide.RequestBuilder
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.Key
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import com.bumptech.glide.signature.ObjectKey
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.io.File
import galsatia.pgs.com.galsatia.model.assets.Asset
import galsatia.pgs.com.galsatia.itinerary.AssetRepository
import galsatia.pgs.com.galsatia.rx2.ErrorLoggingObserver
import galsatia.pgs.com.galsatia.utils.Log2.Logger
import galsatia.pgs.com.galsatia.utils.cache.CacheConfig

class BackgroundImage(private val context: Context, val itineraryId: Int, timestamp:Long) {
    /**
     * Only a changed value clears the cached asset, so assigning the same timestamp again keeps
     * the current asset and path.
     */
    var timestamp:Long = timestamp
        set(value) {
            if(field != value){
                //this should force reload.
                assetHolder.asset = null
            }
            field = value
        }

    private val blurTransform = CacheConfig()
    private val assetHolder = AssetHolder()


    /**
     * The signature string combines the tag, the itinerary id and the timestamp, for example
     * "BLUR_BACKGROUND#7#1500". A new timestamp or blur flag therefore gives a different cache
     * key, so results stored under the old key are not reused.
     */
    private fun createSignature(blur: Boolean): Key {
        val tag = if (blur) "BLUR_BACKGROUND" else "BACKGROUND"
        val kek = "$tag#$itineraryId#$timestamp"
        Logger.logDebug(javaClass, kek)
        val key = ObjectKey(kek)
        return key
    }


    /**
     * With no cached asset, this returns the repository stream without any schedulers, so the
     * caller chooses the threads. Only the first asset of the list is used and cached, and an
     * empty list becomes an IllegalStateException. With a cached asset, the request is built at
     * call time and emitted directly.
     */
    fun loadBackground(blur:Boolean):Observable<RequestBuilder<Drawable>>{
        if(assetHolder.asset == null) {
            return AssetRepository.getAssetArrayListsByTypes(context, itineraryId, "ITINERARY_BACKGROUND_IMAGE")
                    .flatMap {
                        assets: ArrayList<Asset> ->
                        if(assets.isEmpty()) {
                            return@flatMap Observable.error<RequestBuilder<Drawable>>(IllegalStateException("No background asset found"))
                        }else{
                            val asset = assets[0]
                            assetHolder.asset = asset
                            return@flatMap Observable.just<RequestBuilder<Drawable>>(loadImage(asset.localPath, blur))
                        }
                    }
        }else{
            val path = assetHolder.asset!!.localPath
            return Observable.just(loadImage(path, blur))
        }
    }

    private fun loadImage(path: String, blur:Boolean): RequestBuilder<Drawable>{
        var options = RequestOptions()
                .dontAnimate()
                .dontTransform()
                .priority(Priority.IMMEDIATE)
                .skipMemoryCache(true)
                .signature(createSignature(blur))

        // The blur transformation is added after dontTransform in the chain, so it is the
        // transformation these options carry.
        if(blur){
            options = options.transform(CacheConfig())
        }

        val fi = File(path)

        return Glide.with(context)
                .load(fi)
                .apply(options)
                .listener(ImageLoadListener())
    }


    fun loadLogo(imageView: ImageView, scale:Float){
        AssetRepository.getAssetArrayListsByTypes(context, itineraryId, "ITINERARY_LOGO_IMAGE")
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(LogoSubscriber(scale, imageView))
    }

    /**
     * An empty asset list leaves the view unchanged. Errors are left to the ErrorLoggingObserver
     * base, because onError is not overridden here.
     */
    private class LogoSubscriber(private val scale: Float, private val imageView: ImageView): ErrorLoggingObserver<ArrayList<Asset>>() {


        override fun onNext(t: ArrayList<Asset>) {
            if (!t.isEmpty()){
                val asset = t[0]
                BitmapScaler.loadScaledInto(asset.localPath, scale, imageView)
            }
        }

    }

    companion object BitmapScaler{
        /**
         * decodeFile returns null for a missing or undecodable file; in that case a warning is
         * logged and the view keeps its current image.
         */
        private fun loadScaledInto(path:String, scale:Float, view:ImageView) {
            val bitmap = BitmapFactory.decodeFile(path)
            if(bitmap == null){
                Logger.logWarningWithTag(javaClass, "Bitmap is null")
                return
            }
            val finalBitmap = scaleBitmap(bitmap, scale)
            view.setImageBitmap(finalBitmap)
        }

        /**
         * The height is scaled to 0.2 times scale, and the width keeps the aspect ratio. For
         * example, scale 500 on a 400x200 bitmap gives a target height of 100, a ratio of 0.5 and
         * a 200x100 result.
         */
        private fun scaleBitmap(src:Bitmap, scale:Float):Bitmap {
            val limitingDimension = scale
            val smallestDimenDesiredSize = 0.2f*limitingDimension
            val originalSmallestDimen =  src.height
            val smallestDimenRatio = smallestDimenDesiredSize/originalSmallestDimen
            val width = (src.width*smallestDimenRatio).toInt()
            val height = (src.height*smallestDimenRatio).toInt()
            return Bitmap.createScaledBitmap(src, width, height, true)
        }

        @Suppress("unused")
        fun computeScale(originalWidthInPixels:Float):Float {
            val targetWidthInPixels = 320L * 640L.toFloat()
            return targetWidthInPixels / originalWidthInPixels * 0.01f
        }
    }

    /**
     * Each get and set is synchronized on its own, because the asset can be written from the
     * repository stream's thread and cleared by the timestamp setter.
     */
    private class AssetHolder {
        @set:Synchronized @get:Synchronized
        var asset:Asset? = null
    }


    /**
     * Both callbacks return false, so Glide still delivers the resource or the error to the
     * target. A null exception is logged as a generic one.
     */
    class ImageLoadListener : RequestListener<Drawable> {
        override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>?, isFirstResource: Boolean): Boolean {
            if(e != null){
                Logger.logException(e)
            }else{
                Logger.logException(Exception("background image load exception"))
            }
            return false //do not consume event
        }

        override fun onResourceReady(resource: Drawable?, model: Any?, target: Target<Drawable>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {
            return false //do not consume event
        }
    }



}

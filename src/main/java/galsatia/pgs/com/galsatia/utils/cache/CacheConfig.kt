/*
 * A Glide blur transformation that always passes 14, from maxSize, to BlurTransformation.
 */
package galsatia.pgs.com.galsatia.utils.cache

import jp.wasabeef.glide.transformations.BlurTransformation

class CacheConfig : BlurTransformation(maxSize) {
    companion object {
        private var maxSize:Int = 14
    }

}

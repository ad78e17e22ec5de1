package galsatia.pgs.com.galsatia.utils.image

import galsatia.pgs.com.galsatia.utils.cache.CacheConfig

/**
 * The blur transformation is CacheConfig; this is the name the image screens use for it.
 */
typealias BlurBitmapTransformation = CacheConfig

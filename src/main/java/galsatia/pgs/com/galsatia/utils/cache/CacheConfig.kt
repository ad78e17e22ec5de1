package galsatia.pgs.com.galsatia.utils.cache

import b.a.a.a.b_2

/**
 * The constructor argument comes from the companion's maxSize, which starts at 14.
 */
class CacheConfig : b_2(maxSize) {
    companion object {
        private var maxSize:Int = 14
    }

}

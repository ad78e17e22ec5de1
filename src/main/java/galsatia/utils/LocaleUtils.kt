package galsatia.utils

object LocaleUtils {

    fun stripRegion(localeName: String?): String {
        if (localeName == null) return ""
        // Only a dash separates the region: "en-GB" gives "en"; an underscore form is returned
        // whole.
        val dashIndex = localeName.indexOf("-")
        // A name without a region part is returned unchanged
        if (dashIndex < 0) return localeName
        return localeName.substring(0, dashIndex)
    }
}

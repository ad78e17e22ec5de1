/*
 * Describes a failed download by error category, a free-form download type string and an optional
 * detail message.
 */
package galsatia.pgs.com.galsatia.components.services.downloaders.model

class DownloadError(val errorType: ErrorType,
                    val downloadType: String,
                    val detail: String?) {
    enum class ErrorType {
        GENERAL,
        NETWORK,
        OUT_OF_MEMORY,
    }
}

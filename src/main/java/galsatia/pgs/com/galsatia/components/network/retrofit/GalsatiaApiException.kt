/*
 * Runtime error that carries a server status and text, and its message reads like "404 Not found".
 */
package galsatia.pgs.com.galsatia.components.network.retrofit

data class GalsatiaApiException(val detailMessage : String,
                              val status : Int) :
        RuntimeException("$status $detailMessage")

/*
 * Gson wrapper that maps a "client" key to one ClientJson, or to null.
 */
package galsatia.pgs.com.galsatia.components.network.json

import com.google.gson.annotations.SerializedName

data class ClientHolder(
        @SerializedName("client")
        val client: ClientJson?
)

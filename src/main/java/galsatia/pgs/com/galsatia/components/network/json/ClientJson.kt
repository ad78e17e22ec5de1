/*
 * Gson-mapped client record that is Serializable, so it can also pass through Java serialization.
 */
package galsatia.pgs.com.galsatia.components.network.json

import com.google.gson.annotations.SerializedName

import java.io.Serializable

class ClientJson(@field:SerializedName("fullname")
                 val fullname: String,
                 @field:SerializedName("friendlyName")
                 val friendlyName: String) : Serializable {

    /**
     * Only Gson fills this, and toClients passes it on unchanged, null included.
     */
    @SerializedName("id")
    var id: Int? = null
        private set
}

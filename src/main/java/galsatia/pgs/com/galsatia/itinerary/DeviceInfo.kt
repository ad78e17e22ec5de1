/*
 * Gathers device identity for requests: the FCM token as a Single, and a user-agent string.
 * getUserAgent combines the OS release and SDK level, the runtime name read by reflection, a fixed
 * app name and version pair, the device name and ANDROID_ID. If the runtime name cannot be read,
 * the helpers return descriptive text instead of throwing, so the string is still built.
 */
package galsatia.pgs.com.galsatia.itinerary

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.provider.Settings
import com.google.firebase.iid.FirebaseInstanceId
import io.reactivex.Single
import io.reactivex.SingleOnSubscribe
import java.lang.reflect.InvocationTargetException

object DeviceInfo {

    fun fetchFcmToken(): Single<String> = Single.create(SingleOnSubscribe<String> { observer ->
        val id = FirebaseInstanceId.getInstance()
        val token = id.getToken()
        // A null token is reported as an error, so subscribers never receive null.
        if (token == null) {
            observer.onError(Exception("No FCM token"))
        } else {
            observer.onSuccess(token)
        }
    })

    @SuppressLint("HardwareIds")
    private fun getAndroidId(context: Context): String {
        return Settings.Secure.getString(
                context.contentResolver, Settings.Secure.ANDROID_ID)
    }

    @SuppressLint("DefaultLocale")
    fun getUserAgent(context: Context): String {
        // String.format uses the default locale, so the %d numbers are formatted by that locale's
        // rules.
        return String.format("Android %s(%d)[%s]; %s %s[%d]; Device:%s[%s];",
                Build.VERSION.RELEASE, Build.VERSION.SDK_INT,
                DeviceInfo.getRuntimeName(), "acme", "2.6.3",
                20603, DeviceInfo.getDeviceName(),
                DeviceInfo.getAndroidId(context))
    }

    fun getDeviceName(): String {
        val manufacturer = Build.MANUFACTURER
        val model = Build.MODEL
        // The prefix check is case-sensitive: for manufacturer "Xy" and model "Xy 5" the result is
        // "Xy 5", while for "xy" and "Z1" it is "Xy Z1".
        return if (model.startsWith(manufacturer)) {
            capitalize(model)
        } else {
            capitalize(manufacturer) + " " + model
        }
    }

    /**
     * Only the first character is changed: "abc" becomes "Abc", and a null or empty input gives
     * "".
     */
    private fun capitalize(s: String?): String {
        if (s == null || s.isEmpty()) {
            return ""
        }
        val first = s[0]
        return if (Character.isUpperCase(first)) {
            s
        } else {
            Character.toUpperCase(first) + s.substring(1)
        }
    }

    /**Get runtime name (ART/Dalvik) from SystemProperties.*/
    private fun getRuntimeName(): CharSequence {
        try {
            // SystemProperties is reached by reflection, and each lookup failure returns its own
            // message instead of propagating.
            val systemPropertiesClass = Class.
                    forName("android.os.SystemProperties")
            try {
                val getMethod = systemPropertiesClass.getMethod("get",
                        *arrayOf<Class<String>>(String::class.java, String::class.java))
                if (getMethod != null) {
                    try {
                        // The property is read with "Dalvik" as its default. Known library file
                        // names map to readable runtime names, and any other value is returned as
                        // it is.
                        val value = getMethod.invoke(systemPropertiesClass, *arrayOf<Any>("persist.sys.dalvik.vm.lib", "Dalvik")) as String
                        when (value) {
                            "libdvm.so" -> return "Dalvik"
                            "libart.so" -> return "ART"
                            "libartd.so" -> return "ART debug build"
                            else -> return value
                        }

                    } catch (e: IllegalAccessException) {
                        return "IllegalAccessException"
                    } catch (e: IllegalArgumentException) {
                        return "IllegalArgumentException"
                    } catch (e: InvocationTargetException) {
                        return "InvocationTargetException"
                    }
                } else {
                    return "WTF?!"
                }
            } catch (e: NoSuchMethodException) {
                return "SystemProperties.get(String key, String def) method is not found"
            }
        } catch (e: ClassNotFoundException) {
            return "SystemProperties class is not found"
        }

    }
}

/*
 * Keeps the local table of reference codes and copies the current code into crash reports. The add
 * and move methods uppercase codes before storing or matching them. Database failures come back as
 * false, null or an empty record, apart from the constraint error that add declares.
 * sendRemoveInfoToServer is the one network call, and it asks the backend to detach a code from
 * this device.
 */
package galsatia.pgs.com.galsatia.components.services

import android.content.Context
import android.database.sqlite.SQLiteConstraintException
import android.support.annotation.Keep

import com.crashlytics.android.Crashlytics

import io.reactivex.schedulers.Schedulers
import io.reactivex.Single

import java.sql.SQLException

import okhttp3.ResponseBody

import galsatia.pgs.com.galsatia.components.database.DatabaseManager
import galsatia.pgs.com.galsatia.components.network.retrofit.ApiClient
import galsatia.pgs.com.galsatia.features.notifications.fcm.GcmIntentService
import galsatia.pgs.com.galsatia.model.ReferenceHistory
import galsatia.pgs.com.galsatia.utils.Log2.Logger

@Keep
class ReferenceHistoryService(private val mContext: Context) {
    private val mReferenceHistoryDao =
            DatabaseManager.getInstance(mContext).referenceHistoryDao

    /**
     * Returns true only when exactly one row is created. For example, "abc12" is stored as
     * "ABC12", and inserting a code that is already present may throw the declared constraint
     * exception.
     */
    @Throws(SQLiteConstraintException::class)
    fun addReferenceCode(refCode: String, isInspiration : Boolean) : Boolean {
        val tempStr = refCode.uppercase()
        Logger.logInfoWithTag(javaClass, "Adding refcode: $tempStr")
        Crashlytics.setString(CRASHLYTICS_REF_CODE_KEY, tempStr)
        val history = ReferenceHistory(tempStr, isInspiration)
        return mReferenceHistoryDao.create(history) == 1
    }

    /**
     * Looks up the uppercased code. A row that is found is written back as fetched and keeps its
     * own inspiration flag, and a missing code is created with isInspiration. A SQLException
     * leaves result at 0, so the method returns false.
     */
    fun moveToLastRecent(refCode: String, isInspiration : Boolean): Boolean {
        val refCodeUpper = refCode.uppercase()
        Logger.logInfoWithTag(javaClass, "Moving refcode to last: $refCodeUpper")
        var result = 0
        try {
            Crashlytics.setString(CRASHLYTICS_REF_CODE_KEY, refCodeUpper)
            val history: ReferenceHistory? =
                    mReferenceHistoryDao.queryBuilder().where().eq("refCode", refCodeUpper
                    ).queryForFirst() as ReferenceHistory?
            if (history != null) {
                Logger.logInfoWithTag(javaClass, "Refcode found, updating")
                result = mReferenceHistoryDao.update(history)
            } else {
                Logger.logInfoWithTag(javaClass, "Refcode not found, adding as new")
                val newHistoryItem = ReferenceHistory(refCodeUpper, isInspiration)
                result = mReferenceHistoryDao.create(newHistoryItem)
            }
        } catch (ex: SQLException) {
            Logger.logException(ex)
        }
        return result == 1
    }

    /**
     * Sorts by insertTime in descending order and takes the first row. With no rows or a query
     * error it returns a record with an empty code, never null, so callers must detect that case
     * themselves.
     */
    fun getLastRefCode() : ReferenceHistory {
        var history: ReferenceHistory? = null
        try {
            history = mReferenceHistoryDao.queryBuilder()
                    .orderBy("insertTime", false).queryForFirst() as ReferenceHistory?
        } catch (ex: SQLException) {
            Logger.logException(ex)
        }
        return history ?: ReferenceHistory("", false)
    }

    /**
     * getString falls back to the empty default when no token is saved. The code is sent as
     * passed, and the request runs on a new thread once it is subscribed.
     */
    fun sendRemoveInfoToServer(refCode: String) : Single<ResponseBody> {
        val deviceTokenSharedPrefs = mContext.getSharedPreferences(GcmIntentService.prefsName, Context.MODE_PRIVATE)
        val deviceToken = deviceTokenSharedPrefs.getString(GcmIntentService.tokenKey, "")
        return ApiClient.getInstance(mContext).apiRequest
                .removeItineraryFromDevice(deviceToken!!, refCode)
                .subscribeOn(Schedulers.newThread())
    }

    /**
     * Compares refNumber exactly as given, without uppercasing it, and returns null when nothing
     * matches or the query fails.
     */
    fun getReferenceHistoryByRefNumber(refNumber: String) : ReferenceHistory? {
        var history: ReferenceHistory?
        history = try {
            mReferenceHistoryDao.queryBuilder().where().eq("refCode", refNumber
            ).queryForFirst() as ReferenceHistory?
        } catch (ex : SQLException) {
            Logger.logWarningWithTag(this.javaClass, "Reference code not found")
            null
        }

        return history
    }

    companion object {
        /**
         * Crash report key that holds the code most recently added or moved.
         */
        const val CRASHLYTICS_REF_CODE_KEY = "REF_CODE"
    }
}

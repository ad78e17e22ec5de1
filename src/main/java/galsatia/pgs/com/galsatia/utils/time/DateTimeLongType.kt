/*
 * ORMLite converts in two steps on read: resultToSqlArg reads the raw long, and sqlArgToJava wraps
 * it in a DateTime. javaToSqlArg goes the other way, through millis.
 */
package galsatia.pgs.com.galsatia.utils.time

import com.j256.ormlite.field.FieldType
import com.j256.ormlite.field.SqlType
import com.j256.ormlite.field.types.BaseDataType
import com.j256.ormlite.support.DatabaseResults
import org.joda.time.DateTime

/**
 * ORMLite persister that stores a Joda DateTime as its epoch milliseconds in a LONG column.
 */
class DateTimeLongType : BaseDataType(SqlType.LONG, arrayOf<Class<*>>(DateTime::class.java)) {

    override fun parseDefaultString(fieldType: FieldType?, defaultStr: String): Any {
        // A column default must be a plain number; anything else throws NumberFormatException.
        return defaultStr.toLong()
    }

    override fun resultToSqlArg(fieldType: FieldType?, results: DatabaseResults, columnPos: Int): Any {
        return results.getLong(columnPos)
    }

    override fun sqlArgToJava(fieldType: FieldType?, sqlArg: Any, columnPos: Int): Any {
        // Only the instant is stored, so the DateTime that is read back is in the default time
        // zone.
        return DateTime(sqlArg as Long)
    }

    override fun javaToSqlArg(fieldType: FieldType?, javaObject: Any): Any {
        return (javaObject as DateTime).millis
    }

    override fun getPrimaryClass(): Class<*> = DateTime::class.java
}

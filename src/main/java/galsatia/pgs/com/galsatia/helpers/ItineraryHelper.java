/*
 * Creates, opens and migrates the app's SQLite database through ORMLite. A fresh install builds
 * every entity table at once, and each writable open turns on foreign-key enforcement. A version
 * bump runs a chain of migration steps in ascending order, each guarded by `oldVersion` being
 * below its target, so a device several versions behind applies every missed step in turn. The
 * steps run inside a `Completable` with no scheduler, so they run on the thread that called
 * `onUpgrade`. A local broadcast goes out before the steps and another, carrying the current
 * itinerary id, after they complete or fail. The version-14 step rebuilds legacy tables, moves
 * stored files into per-itinerary folders, records them as asset and document rows, and then drops
 * the legacy tables.
 */
package galsatia.pgs.com.galsatia.helpers;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.appex.audley.R;
import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import io.reactivex.Completable;
import io.reactivex.CompletableEmitter;
import io.reactivex.CompletableOnSubscribe;
import io.reactivex.disposables.Disposable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.SQLException;

import okhttp3.ResponseBody;

import galsatia.pgs.com.galsatia.components.base.app.BaseApp;
import galsatia.pgs.com.galsatia.components.base.app.GalsatiaApplication;
import galsatia.pgs.com.galsatia.components.holders.ItineraryHolder;
import galsatia.pgs.com.galsatia.components.network.retrofit.ApiClient;
import galsatia.pgs.com.galsatia.components.taskmanager.DownloadTaskManager;
import galsatia.pgs.com.galsatia.features.flights.model.database.Flight;
import galsatia.pgs.com.galsatia.rx2.ErrorLoggingCompletableObserver;
import galsatia.pgs.com.galsatia.rx2.ErrorLoggingSingleObserver;
import galsatia.pgs.com.galsatia.model.Client;
import galsatia.pgs.com.galsatia.model.Itinerary;
import galsatia.pgs.com.galsatia.model.Notification;
import galsatia.pgs.com.galsatia.model.ReferenceHistory;
import galsatia.pgs.com.galsatia.model.Weather;
import galsatia.pgs.com.galsatia.model.assets.Asset;
import galsatia.pgs.com.galsatia.model.assets.Brief;
import galsatia.pgs.com.galsatia.model.assets.BriefAsset;
import galsatia.pgs.com.galsatia.model.assets.Document;
import galsatia.pgs.com.galsatia.model.inspirations.Inspiration;
import galsatia.pgs.com.galsatia.model.inspirations.OverlayImageDb;
import galsatia.pgs.com.galsatia.model.inspirations.OverlayRow;
import galsatia.pgs.com.galsatia.model.journal.Journal;
import galsatia.pgs.com.galsatia.model.location.Location;
import galsatia.pgs.com.galsatia.model.location.PoiItinerary;
import galsatia.pgs.com.galsatia.model.location.PointOfInterests;
import galsatia.pgs.com.galsatia.components.network.weather.WeatherForecast;
import galsatia.utils.ThreadUtils;
import galsatia.pgs.com.galsatia.utils.Log2.Logger;
import galsatia.pgs.com.galsatia.utils.files.FileUtils;

/**
 * ORMLite open helper, loaded with the raw ORMLite table config, that owns the schema for every
 * entity class listed in `onCreate`.
 */
public class ItineraryHelper extends OrmLiteSqliteOpenHelper
{
    /**
     * Tag used only by the log call in `onCreate`.
     */
    private final String logTag = "DB";
    /**
     * Kept for the upgrade path, which needs it for local broadcasts, default shared preferences,
     * the files directory, the API client, the itinerary holder and the download task manager.
     */
    private final Context context;

    public ItineraryHelper(Context context)
    {
        // 29 database version
        super(context, "hello.db", null, 29, R.raw.ormlite_config);
        this.context = context;
    }

    /**
     * Runs when the database file has no schema yet and creates all seventeen tables in one pass.
     * Any `SQLException` is logged and rethrown as `IllegalStateException`, so the failure reaches
     * whoever opened the database instead of leaving it half built.
     */
    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource)
    {
        ThreadUtils.INSTANCE.logOnMainThread("ItineraryHelper onCreate");
        try {
            Log.i(logTag, "onCreate");
            // Records the schema version as a Crashlytics custom key so crash reports show which
            // schema the install started from.
            Crashlytics.setInt("DATABASE_VERSION", 29);
            TableUtils.createTable(connectionSource, Itinerary.class);
            TableUtils.createTable(connectionSource, Document.class);
            TableUtils.createTable(connectionSource, Location.class);
            TableUtils.createTable(connectionSource, Weather.class);
            TableUtils.createTable(connectionSource, PointOfInterests.class);
            TableUtils.createTable(connectionSource, PoiItinerary.class);
            TableUtils.createTable(connectionSource, Brief.class);
            TableUtils.createTable(connectionSource, BriefAsset.class);
            TableUtils.createTable(connectionSource, Journal.class);
            TableUtils.createTable(connectionSource, Client.class);
            TableUtils.createTable(connectionSource, Notification.class);
            TableUtils.createTable(connectionSource, Asset.class);
            TableUtils.createTable(connectionSource, Inspiration.class);
            TableUtils.createTable(connectionSource, OverlayRow.class);
            TableUtils.createTable(connectionSource, OverlayImageDb.class);
            TableUtils.createTable(connectionSource, ReferenceHistory.class);
            TableUtils.createTable(connectionSource, Flight.class);
        } catch (java.sql.SQLException e) {
            Logger.INSTANCE.logException(e, true);
            throw new IllegalStateException(e);
        }
    }

    /**
     * Foreign-key enforcement in SQLite is a per-connection setting, so it is applied on every
     * open rather than once at creation.
     */
    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        // Read-only handles return early, so the setting is only applied to writable connections.
        if (db.isReadOnly()) {
            return;
        }
        // we need to force foreign key support on sqlite every time database is open
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            db.setForeignKeyConstraintsEnabled(true);
        } else {
            db.execSQL("PRAGMA foreign_keys=ON;");
        }
    }

    /**
     * Migration entry point. Each `oldVersion < N` block brings the schema up to version N. Blocks
     * are independent `if`s, not `else if`s, so all steps newer than the installed version run in
     * order. A new schema version needs both a new block at the end and the version number in the
     * constructor.
     */
    @Override
    public void onUpgrade(final SQLiteDatabase database, final ConnectionSource source, final int oldVersion, int newVersion) {
        ThreadUtils.INSTANCE.logOnMainThread("ItineraryHelper onUpgrade");
        // Debug mode stays on for the whole migration. `sendUpgradeEndBroadcast` turns it off on
        // both success and error.
        BaseApp.Companion.getInstance().setDebugMode(true);
        // Listeners can use this start action, paired with the end action sent from the observer
        // below, to know when the migration is running.
        Intent dbUpdateBroadcastStart = new Intent("dbUpgradeStartIntent");
        LocalBroadcastManager.getInstance(context).sendBroadcast(dbUpdateBroadcastStart);
        // A runtime exception thrown inside `subscribe` is turned into `onError` by
        // `Completable.create`, which stops the remaining blocks. Steps that call `execSQL`
        // outside a try/catch end the chain this way if their SQL fails. For example, upgrading
        // from 26 runs only the blocks for 27, 28 and 29.
        Completable.create(new CompletableOnSubscribe() {
            @Override
            public void subscribe(CompletableEmitter emitter) throws Exception {
                if (oldVersion < 11) {
                    // When both this step and the next run, the `filename` column is added here.
                    // The next step's `ALTER` then meets a duplicate column, and its own catch
                    // logs that and moves on.
                    ensurePoiTableAndPdfFilename(database, source);
                }
                if (oldVersion < 12) {
                    addPdfFilenameColumn(database, source);
                }
                if (oldVersion < 13) {
                    createBriefTables(database, source);
                }
                if (oldVersion < 14) {
                    // Only this step receives the emitter. It reports checked failures through
                    // `onError` but returns normally, so later blocks still run. Once `onError`
                    // has fired, the final `onComplete` is ignored, and the observer sees only the
                    // error.
                    migrateLegacyData(database, source, emitter);
                }
                if (oldVersion < 15) {
                    convertWeatherJson(database, source);
                }
                if (oldVersion < 16) {
                    addLeadSurnameColumn(database);
                }
                if (oldVersion < 17) {
                    addHideJournalColumn(database);
                }
                if (oldVersion < 18) {
                    addOperatorNotificationsColumn(database);
                }
                if (oldVersion < 19 ) {
                    addNotificationShowedColumn(database, source);
                }
                if (oldVersion < 20) {
                    addWebpageUrlColumns(database);
                }
                if (oldVersion < 21) {
                    createOverlayTables(database);
                }
                if (oldVersion < 22) {
                    fixNotificationTimestamps(database);
                }
                if (oldVersion < 23) {
                    unregisterItineraryDevices(database);
                }
                if (oldVersion < 24) {
                    // This step rethrows any failure as a `RuntimeException`, so a failed
                    // notification rebuild stops the chain at this point.
                    rebuildNotificationTable(database);
                }
                if (oldVersion < 25) {
                    uppercaseJournalUuids(database);
                }
                if (oldVersion < 26) {
                    addFlightsUpdateDate(source, database);
                }
                if (oldVersion < 27) {
                    createFlightTable(source, database);
                }
                if (oldVersion < 28) {
                    addFlightMapFilePath(database);
                }
                if (oldVersion < 29) {
                    addFlightStatusAndRebuildPois(source, database);
                }
                // Reached only if no block threw. It triggers the end broadcast through
                // `onComplete`.
                emitter.onComplete();
            }
        }).subscribe(new ErrorLoggingCompletableObserver() {
            // The disposable is not kept, so the migration is never cancelled from here.
            @Override
            public void onSubscribe(Disposable d) {
            }

            @Override
            public void onComplete() {
                sendUpgradeEndBroadcast();
            }

            // Hands the error to the base observer first, then sends the same end broadcast as on
            // success. Listeners get an end signal after the start signal either way.
            @Override
            public void onError(Throwable e) {
                super.onError(e);
                sendUpgradeEndBroadcast();
            }
        });
    }

    /**
     * Version-21 step. It uses the helper's own `connectionSource` field rather than a parameter.
     * The catch covers only `java.sql.SQLException`, so an `ALTER` failure inside
     * `addUpgradeColumns` (an `SQLiteException`) escapes and ends the migration chain.
     */
    private void createOverlayTables(SQLiteDatabase database) {
        try {
            TableUtils.createTableIfNotExists(connectionSource, Inspiration.class);
            TableUtils.createTableIfNotExists(connectionSource, OverlayRow.class);
            TableUtils.createTableIfNotExists(connectionSource, OverlayImageDb.class);
            TableUtils.createTableIfNotExists(connectionSource, ReferenceHistory.class);
            addUpgradeColumns(database);
        } catch (java.sql.SQLException e) {
            Logger.INSTANCE.logException(e, true);
        }
    }

    /**
     * to get rid of seconds timestamps in a table to millis
     */
    private void fixNotificationTimestamps(SQLiteDatabase database) {
        Cursor cursor = database.rawQuery("SELECT * FROM NOTIFICATION", null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    long notifiedAt = cursor.getLong(cursor.getColumnIndex("notifiedAt"));
                    // Values with fewer than 13 digits are taken as seconds and multiplied by
                    // 1000. For example, 123456789 (9 digits) becomes 123456789000. Values of -1
                    // and below are left alone, and values already 13 digits long are skipped, so
                    // running this twice does not scale a row again.
                    if (notifiedAt > -1 && String.valueOf(notifiedAt).length() < 13) {
                        Long newTimestamp = notifiedAt * 1000;
                        // Each row is updated by its own `_id`, so only the row currently under
                        // the cursor changes.
                        database.execSQL("UPDATE NOTIFICATION SET notifiedAt = " + newTimestamp + " WHERE _id = " + cursor.getInt(cursor.getColumnIndex("_id")));
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
    }

    /**
     * Version-23 step. For every itinerary row it calls the API to remove that reference number
     * from the stored registration id. Success bodies are ignored and errors go to the base
     * observer, so a failed call does not affect the migration.
     */
    private void unregisterItineraryDevices(SQLiteDatabase database) {
        Cursor cursor = database.rawQuery("SELECT * FROM ITINERARY", null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    String refNumber = cursor.getString(cursor.getColumnIndex("refNumber"));
                    String gcmRegisterId = cursor.getString(cursor.getColumnIndex("gcmRegisterId"));
                    ApiClient.getInstance(context).getApiRequest()
                            .removeItineraryFromDevice(gcmRegisterId, refNumber).subscribe(new ErrorLoggingSingleObserver<ResponseBody>() {
                        @Override
                        public void onSubscribe(Disposable d) {
                        }

                        @Override
                        public void onSuccess(ResponseBody value) {
                        }

                    });
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
    }

    /**
     * Adds the inspiration, overlay, login time and auto opening columns to the notification, asset and itinerary tables
     */
    private void addUpgradeColumns(SQLiteDatabase database) throws java.sql.SQLException {
        // SQLite accepts these declared type names as written. By its affinity rules `SMALLINT`
        // gets INTEGER affinity and `LONG` gets NUMERIC, and integer values are stored the same
        // way under both. Each `ALTER` fails if the column already exists.
        database.execSQL(String.format("ALTER TABLE NOTIFICATION ADD column %s LONG", "createdAt"));
        database.execSQL(String.format("ALTER TABLE NOTIFICATION ADD column %s LONG", "inspiration_id"));
        database.execSQL(String.format("ALTER TABLE asset ADD column %s LONG", "inspiration_id"));
        database.execSQL(String.format("ALTER TABLE asset ADD column %s LONG", "overlay_img_id"));

        database.execSQL(String.format("ALTER TABLE Itinerary ADD column %s LONG", "inspiration_id"));
        database.execSQL(String.format("ALTER TABLE Itinerary ADD column %s LONG", "loginTime"));
        database.execSQL(String.format("ALTER TABLE Itinerary ADD column %s SMALLINT", "autoopeningEnabled"));
    }

    /**
     * Called from both observer paths. It switches debug mode back off and puts the itinerary id
     * from `ItineraryHolder` into the end intent. After the version-14 step that id is the legacy
     * `holidayId` saved there.
     */
    private void sendUpgradeEndBroadcast() {
        GalsatiaApplication.Companion.getInstance().setDebugMode(false);
        Intent dbUpdateBroadcastEnd = new Intent("dbUpgradeEndIntent");
        dbUpdateBroadcastEnd.putExtra("itineraryId", ItineraryHolder.Factory.getInstance(context).getItineraryId());
        LocalBroadcastManager.getInstance(context).sendBroadcast(dbUpdateBroadcastEnd);
    }

    /**
     * Add poi table and filename column to DB
     */
    private void ensurePoiTableAndPdfFilename(SQLiteDatabase database, ConnectionSource connectionSource) {
        // `getColumnIndex` returns -1 for a missing column. The `SELECT *` cursor is used only for
        // its column list, so the `ALTER` runs only when `filename` is absent.
        try {
            TableUtils.createTableIfNotExists(connectionSource, PointOfInterests.class);

            Cursor cursor = database.rawQuery("SELECT * FROM pdfdata", null);
            int index = cursor.getColumnIndex("filename");
            cursor.close();
            if (index < 0) {
                database.execSQL("ALTER TABLE 'pdfdata' ADD 'filename' INTEGER");
            }
        } catch (java.sql.SQLException e) {
            Logger.INSTANCE.logException(e, true);
        }
    }

    /**
     * Add pdf filename column to DB
     */
    private void addPdfFilenameColumn(SQLiteDatabase database, ConnectionSource connectionSource) {
        try {
            // Runs unconditionally. On a database that already has the column, the resulting
            // `SQLiteException` is caught and logged, and the chain continues.
            database.execSQL("ALTER TABLE 'pdfdata' ADD 'filename' INTEGER");
        } catch (SQLiteException e) {
            Logger.INSTANCE.logException(e, true);
        }
    }

    /**
     * Version-13 step. It adds five tables if they are missing and logs a failure without stopping
     * later steps.
     */
    private void createBriefTables(SQLiteDatabase database, ConnectionSource connectionSource)
    {
        try {
            TableUtils.createTableIfNotExists(connectionSource, Brief.class);
            TableUtils.createTableIfNotExists(connectionSource, BriefAsset.class);
            TableUtils.createTableIfNotExists(connectionSource, Journal.class);
            TableUtils.createTableIfNotExists(connectionSource, Client.class);
            TableUtils.createTableIfNotExists(connectionSource, Asset.class);
        } catch (java.sql.SQLException e) {
            Logger.INSTANCE.logException(e, true);
        }
    }

    /**
     * Version-14 step. Tables are rebuilt first, so the file moves below can read the new
     * `location` and `points_of_interests` layouts. The legacy tables used by those moves
     * (`pdfdata`, `icon`, the document tables and `imagesdata`) are dropped only after every move
     * has read them. Only checked exceptions are caught here. An `SQLiteException` propagates to
     * the `Completable`.
     */
    private void migrateLegacyData(SQLiteDatabase database, ConnectionSource connectionSource,
                                CompletableEmitter emitter) {
        try {
            // `rebuildItineraryTable` keeps at most the first legacy itinerary row, so the
            // `UPDATE` statements below, which have no `WHERE` clause, affect only that row.
            rebuildItineraryTable(database);
            rebuildWeatherTable(database);
            rebuildLocationTable(database);
            rebuildPointOfInterestsTable(database);

            TableUtils.createTableIfNotExists(connectionSource, Document.class);
            TableUtils.createTableIfNotExists(connectionSource, Notification.class);

            // Legacy values kept in default shared preferences. If a key is missing, `holidayId`
            // falls back to 1, the reference to an empty string and the weather update time to 1.
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            int holidayId = preferences.getInt("holidayId", 1);
            String refNumber = preferences.getString("holidayLogin", "");
            long weatherLastUpdate = preferences.getLong("weatherLastUpdate", 1);
            boolean hasMapCache = preferences.getBoolean("isMapCacheReceived", false);

            database.execSQL("UPDATE Itinerary SET refNumber = ?", new Object[]{refNumber});
            database.execSQL("UPDATE Itinerary SET weatherUpdateDate = " + weatherLastUpdate);
            // Stores the legacy holiday id as the current itinerary id. The end broadcast later
            // reads it back.
            ItineraryHolder.Factory.getInstance(context).saveItineraryId(holidayId);

            // `mkdir` creates only one level, so parents are made before children. With
            // `holidayId` 5 this creates `<filesDir>/5`, then `5/doc`, `5/images`, `5/map` and
            // `5/map/location`, which the file moves below write into.
            String filesPath = context.getFilesDir().getPath() + "/";
            File dir = new File(filesPath + holidayId);
            dir.mkdir();
            dir = new File(filesPath + holidayId + "/" + "doc");
            dir.mkdir();
            dir = new File(filesPath + holidayId + "/" + "images");
            dir.mkdir();
            dir = new File(filesPath + holidayId + "/" + "map");
            dir.mkdir();
            dir = new File(filesPath + holidayId + "/" + "map/location");
            dir.mkdir();
            // Renames the legacy `iconspoi` folder to `poi_icon`. The `renameTo` result is not
            // checked, so a missing source folder leaves things as they are.
            dir = new File(filesPath + "iconspoi");
            File targetDir = new File(filesPath + "poi_icon");
            dir.renameTo(targetDir);

            // Links every rebuilt weather row to the single legacy itinerary.
            database.execSQL("UPDATE Weather SET itinerary_id = " + holidayId);

            saveItineraryImages(database, holidayId, filesPath);
            moveTravelDocuments(database, holidayId, filesPath);
            // These two flags, together with the map cache preference, decide what
            // `DownloadTaskManager` schedules for the itinerary.
            Boolean hasDestDoc = moveDestinationDocuments(database, holidayId, filesPath);
            Boolean hasLocations = moveLocationDocuments(database, holidayId, filesPath);
            movePoiDocuments(database, holidayId, filesPath);
            // Must run before `icon` is dropped a few lines below, because it reads labels from
            // that table.
            updatePoiIcons(database);
            DownloadTaskManager.Companion.getInstance(context)
                    .updateItineraryTask(holidayId, hasDestDoc, hasLocations, hasMapCache);

            database.execSQL("DROP TABLE IF EXISTS icon");
            database.execSQL("DROP TABLE IF EXISTS pdfdata");
            database.execSQL("DROP TABLE IF EXISTS travel_document");
            database.execSQL("DROP TABLE IF EXISTS destination_document");
            database.execSQL("DROP TABLE IF EXISTS faqdata");
            database.execSQL("DROP TABLE IF EXISTS imagesdata");

            // Removes the legacy preview cache folder once its contents are no longer referenced.
            FileUtils.INSTANCE.deleteRecursively(new File(filesPath + "previewcache"));
        } catch (java.sql.SQLException e) {
            emitter.onError(e);
            Logger.INSTANCE.logException(e, true);
        } catch (IOException e2) {
            emitter.onError(e2);
            Logger.INSTANCE.logException(e2, true);
        }
    }

    /**
     * Version-15 step. It adds `downloadDate` with -1 on every itinerary row. Then it parses each
     * weather row's JSON into the older network `WeatherForecast` type, copies it into the newer
     * forecast class through `updateFrom`, and writes the reserialized JSON back to the same
     * `_id`. The JSON string is bound as a parameter, so quotes inside it need no escaping.
     */
    private void convertWeatherJson(SQLiteDatabase database, ConnectionSource connectionSource) {
        database.execSQL("ALTER TABLE Itinerary ADD column downloadDate INTEGER");
        database.execSQL("UPDATE Itinerary SET downloadDate = -1");
        Cursor cursor = database.rawQuery("SELECT * FROM Weather", null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                Gson gson = ApiClient.getInstance(context).getNullSerializingGson();
                do {
                    WeatherForecast oldWeather = gson.fromJson(cursor.getString(cursor.getColumnIndex("json")),
                            WeatherForecast.class);
                    galsatia.pgs.com.galsatia.features.weather.forecast.WeatherForecast newWeather
                            = new galsatia.pgs.com.galsatia.features.weather.forecast.WeatherForecast();
                    newWeather.updateFrom(oldWeather);
                    database.execSQL("UPDATE Weather SET json = ?"
                             + " WHERE _id = " + cursor.getInt(cursor.getColumnIndex("_id")),
                            new Object[]{gson.toJson(newWeather)});
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
    }

    /**
     * Version-16 step. The new column has no default, so existing rows hold NULL.
     */
    private void addLeadSurnameColumn(SQLiteDatabase database) {
        database.execSQL("ALTER TABLE Itinerary ADD column leadSurname VARCHAR");
    }

    private void addHideJournalColumn(SQLiteDatabase database) {
        // Existing itineraries get 0 rather than NULL in the new flag.
        database.execSQL("ALTER TABLE Itinerary ADD column hideJournal SMALLINT");
        database.execSQL("UPDATE Itinerary SET hideJournal = 0");
    }

    private void addOperatorNotificationsColumn(SQLiteDatabase database) {
        database.execSQL("ALTER TABLE Itinerary ADD column operatorUserFeatureNotifications SMALLINT");
        // Existing itineraries get 1 in the new flag rather than NULL.
        database.execSQL("UPDATE Itinerary SET operatorUserFeatureNotifications = 1");
    }

    private void addNotificationShowedColumn(SQLiteDatabase database, ConnectionSource connectionSource) {
        // Version-19 step. It adds the column without a default, so existing notifications hold
        // NULL until written again.
        database.execSQL("ALTER TABLE Notification ADD column showed SMALLINT");
    }

    /**
     * Version-20 step. A failed brief rebuild is only logged, and the three `ALTER` statements
     * still run. An `ALTER` failure is not caught and ends the chain.
     */
    private void addWebpageUrlColumns(SQLiteDatabase database) {
        try {
            rebuildBriefTable(database);
        } catch (java.sql.SQLException e) {
            Logger.INSTANCE.logException(e, true);
        }
        database.execSQL("ALTER TABLE document ADD column webpageUrl VARCHAR");
        database.execSQL("ALTER TABLE location ADD column webpageUrl VARCHAR");
        database.execSQL("ALTER TABLE points_of_interests ADD column webpageUrl VARCHAR");
    }

    /**
     * Version-24 step. Rows are read through a cursor opened before the `DROP`, the table is
     * recreated from the current `Notification` class, and each row is inserted back. Any failure
     * is logged and rethrown, which stops the migration.
     */
    private void rebuildNotificationTable(SQLiteDatabase database) {
        try {
            Cursor cursor = database.rawQuery("SELECT * FROM NOTIFICATION", null);

            database.execSQL("DROP TABLE IF EXISTS NOTIFICATION");
            TableUtils.createTableIfNotExists(connectionSource, Notification.class);
            if (cursor == null) return;
            if (cursor.moveToFirst()) {
                do {
                    // A positional insert, so the values must match the recreated table's column
                    // order exactly: `_id`, content, url, type, `notifiedAt`, read, showed,
                    // itinerary, inspiration, `locationOfDay`, latitude, longitude, `fromDay`,
                    // `toDay`, `locationName`, `showAt`, `deliveryAt`, `createdAt`. Adding a field
                    // to `Notification` changes the column count and breaks this statement. The
                    // three text values are bound as parameters and the numbers are written
                    // inline.
                    String query = "INSERT INTO NOTIFICATION VALUES(" +
                            cursor.getInt(0) + ", " + // _id
                            "?, " +
                            "?, " +
                            cursor.getInt(cursor.getColumnIndex("type")) + ", " +
                            cursor.getLong(cursor.getColumnIndex("notifiedAt")) + ", " +
                            cursor.getInt(cursor.getColumnIndex("read")) + ", " +
                            cursor.getInt(cursor.getColumnIndex("showed")) + ", " +
                            cursor.getLong(cursor.getColumnIndex("itinerary_id")) + ", " +
                            cursor.getLong(cursor.getColumnIndex("inspiration_id")) + ", " +
                            cursor.getLong(cursor.getColumnIndex("locationOfDay")) + ", " +
                            cursor.getDouble(cursor.getColumnIndex("latitude")) + ", " +
                            cursor.getDouble(cursor.getColumnIndex("longitude")) + ", " +
                            cursor.getLong(cursor.getColumnIndex("fromDay")) + ", " +
                            cursor.getLong(cursor.getColumnIndex("toDay")) + ", " +
                            "?, " +
                            cursor.getInt(cursor.getColumnIndex("showAt")) + ", " +
                            cursor.getInt(cursor.getColumnIndex("deliveryAt")) + ", " +
                            cursor.getLong(cursor.getColumnIndex("createdAt")) +
                            ")";

                    // Bind order follows the three placeholders: content, url, locationName.
                    database.execSQL(query, new Object[]{
                            cursor.getString(cursor.getColumnIndex("content")),
                            cursor.getString(cursor.getColumnIndex("url")),
                            cursor.getString(cursor.getColumnIndex("locationName"))});

                } while (cursor.moveToNext());

            }
            cursor.close();

        } catch (Exception e) {
            Logger.INSTANCE.logException(e, true);
            // The message names version 24, the step that calls this method.
            throw new RuntimeException("Database update to 24 failed. Can't proceed.");
        }
    }

    /**
     * Version-25 step. Each row is matched by its original UUID and rewritten in upper case. For
     * example, `ab12` becomes `AB12`, and a UUID already in upper case is rewritten unchanged.
     */
    private void uppercaseJournalUuids(SQLiteDatabase database) {
        Cursor cursor = database.rawQuery("SELECT * FROM journal", null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    String uuid = cursor.getString(cursor.getColumnIndex("uuid"));
                    database.execSQL("UPDATE journal SET uuid = ? WHERE uuid = ?",
                            new Object[]{uuid.toUpperCase(), uuid});
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
    }

    /**
     * Version-26 step. Existing itineraries are stamped with the migration time in milliseconds,
     * and the `Flight` table is created here already.
     */
    private void addFlightsUpdateDate(ConnectionSource connectionSource, SQLiteDatabase database) {
        database.execSQL("ALTER TABLE Itinerary ADD column flightsUpdateDate LONG");
        database.execSQL("UPDATE Itinerary SET flightsUpdateDate = " + System.currentTimeMillis());
        try {
            TableUtils.createTableIfNotExists(connectionSource, Flight.class);
        } catch (java.sql.SQLException e) {
            Logger.INSTANCE.logException(e, true);
        }
    }

    /**
     * Version-27 step. It is a no-op when the previous step already created `Flight`, and it is
     * needed for a device whose installed version was 26, where that step did not run.
     */
    private void createFlightTable(ConnectionSource connectionSource, SQLiteDatabase database) {
        try {
            TableUtils.createTableIfNotExists(connectionSource, Flight.class);
        } catch (java.sql.SQLException e) {
            Logger.INSTANCE.logException(e, true);
        }
    }

    /**
     * Version-28 step. It adds a nullable text column to the flight table.
     */
    private void addFlightMapFilePath(SQLiteDatabase database) {
        database.execSQL("ALTER TABLE Flight ADD column mapFilePath VARCHAR");
    }

    /**
     * Version-29 step. It adds the flight status column and the POI-itinerary link table, plus
     * `poi_id` on assets. It then deletes itinerary-linked POI image and document assets and
     * rebuilds `points_of_interests` by copy-drop-recreate-reinsert. In SQLite `==` is the same
     * comparison as `=`. Rebuild failures are logged only.
     */
    private void addFlightStatusAndRebuildPois(ConnectionSource connectionSource, SQLiteDatabase database) {
        database.execSQL("ALTER TABLE Flight ADD column status VARCHAR");
        try {
            TableUtils.createTableIfNotExists(connectionSource, PoiItinerary.class);
        } catch (SQLException e) {
            Logger.INSTANCE.logException(e, true);
        }
        database.execSQL("ALTER TABLE asset ADD column poi_id INT");
        database.execSQL("DELETE FROM asset WHERE itinerary_id IS NOT NULL AND (type == 'POI_IMAGE' OR type == 'POI_DOCS')");

        try {
            Cursor cursor = database.rawQuery("SELECT * FROM points_of_interests", null);

            database.execSQL("DROP TABLE IF EXISTS points_of_interests");
            TableUtils.createTableIfNotExists(connectionSource, PointOfInterests.class);
            if (cursor == null) return;
            if (cursor.moveToFirst()) {
                do {
                    // Nine positional values in the recreated table's column order: `_id`,
                    // infoLabel, country, fileUrl, webpageUrl, `iconId`, iconLabel, `lastUpdate`,
                    // longDescription. Columns of the old table that are not listed here are not
                    // carried over.
                    String query = "INSERT INTO points_of_interests VALUES(" +
                            cursor.getInt(0) + ", " +
                            "?, " +
                            "?, " +
                            "?, " +
                            "?, " +
                            cursor.getInt(cursor.getColumnIndex("iconId")) + ", " +
                            "?, " +
                            cursor.getLong(cursor.getColumnIndex("lastUpdate")) + ", " +
                            "?)";

                    database.execSQL(query, new Object[]{
                            cursor.getString(cursor.getColumnIndex("infoLabel")),
                            cursor.getString(cursor.getColumnIndex("country")),
                            cursor.getString(cursor.getColumnIndex("fileUrl")),
                            cursor.getString(cursor.getColumnIndex("webpageUrl")),
                            cursor.getString(cursor.getColumnIndex("iconLabel")),
                            cursor.getString(cursor.getColumnIndex("longDescription"))});
                } while (cursor.moveToNext());
            }
            cursor.close();
        } catch (Exception e) {
            Logger.INSTANCE.logException(e, true);
        }
    }

    /**
     * Copy-drop-recreate-reinsert for `brief`. The ten values go in this order: position, `_id`,
     * day, four bound text fields, `lastUpdate`, itinerary and location ids. The order must match
     * the columns ORMLite creates for `Brief`.
     */
    private void rebuildBriefTable(SQLiteDatabase database) throws java.sql.SQLException {
        Cursor cursor = database.rawQuery("SELECT * FROM brief", null);
        database.execSQL("DROP TABLE brief");
        TableUtils.createTableIfNotExists(connectionSource, Brief.class);
        if (cursor == null) return;
        if (cursor.moveToFirst()) {
            do {
                String query = "INSERT INTO Brief VALUES(" +
                        cursor.getInt(cursor.getColumnIndex("position")) + ", " +
                        cursor.getInt(cursor.getColumnIndex("_id")) + ", " +
                        cursor.getInt(cursor.getColumnIndex("day")) + ", " +
                        "?, " +
                        "?, " +
                        "?, " +
                        "?, " +
                        cursor.getLong(cursor.getColumnIndex("lastUpdate")) + ", " +
                        cursor.getInt(cursor.getColumnIndex("itinerary_id")) + ", " +
                        cursor.getInt(cursor.getColumnIndex("location_id")) + ")";

                database.execSQL(query, new Object[]{
                        cursor.getString(cursor.getColumnIndex("headline")),
                        cursor.getString(cursor.getColumnIndex("shortInformation")),
                        cursor.getString(cursor.getColumnIndex("details")),
                        cursor.getString(cursor.getColumnIndex("dailyPhoto"))});
            } while (cursor.moveToNext());
        }
        cursor.close();
    }

    /**
     * The legacy table is read with `LIMIT 1`, so only the first itinerary survives. With an empty
     * table, nothing is inserted after the recreate.
     */
    private void rebuildItineraryTable(SQLiteDatabase database) throws java.sql.SQLException {
        Cursor cursor = database.rawQuery("SELECT * FROM Itinerary LIMIT 1", null);
        if (cursor != null) {
            cursor.moveToFirst();
        }
        database.execSQL("DROP TABLE Itinerary");
        TableUtils.createTableIfNotExists(connectionSource, Itinerary.class);
        if (cursor != null && cursor.getCount() > 0) {
            // Twenty-two positional values. The first thirteen come from the old row, with the
            // second left as an empty string. The rest are fixed: a `'GMT +00:00'` time zone, then
            // zeros and NULLs for columns the legacy schema did not have. Adding a field to
            // `Itinerary` requires extending this list.
            String query = "INSERT INTO Itinerary VALUES(" +
                    cursor.getInt(cursor.getColumnIndex("id")) + ", " +
                    "'' , " +
                    "?, " +
                    cursor.getLong(cursor.getColumnIndex("operatorLogoLastUpdate")) + ", " +
                    "?, " +
                    "?, " +
                    cursor.getLong(cursor.getColumnIndex("departureDate")) + ", " +
                    cursor.getLong(cursor.getColumnIndex("returnDate")) + ", " +
                    "?, " +
                    cursor.getLong(cursor.getColumnIndex("photoLastUpdate")) + ", " +
                    "?, " +
                    "?, " +
                    "?, " +
                    "'GMT +00:00', 0, null, null, null, 0, null, null, 0)";

            // Bind order follows the seven placeholders: operator logo, destination, traveler
            // name, photo, holiday type, then the two document labels.
            database.execSQL(query, new Object[]{
                    cursor.getString(cursor.getColumnIndex("operatorLogo")),
                    cursor.getString(cursor.getColumnIndex("destination")),
                    cursor.getString(cursor.getColumnIndex("travelerName")),
                    cursor.getString(cursor.getColumnIndex("photo")),
                    cursor.getString(cursor.getColumnIndex("holidayType")),
                    cursor.getString(cursor.getColumnIndex("travelDocumentsLabel")),
                    cursor.getString(cursor.getColumnIndex("destinationDocumentsLabel"))});
            cursor.close();
        }
    }

    /**
     * Each weather row is copied as id, JSON, NULL, location id. The NULL third value is not
     * filled in here, and `migrateLegacyData` sets `itinerary_id` on every row afterwards.
     */
    private void rebuildWeatherTable(SQLiteDatabase database) throws java.sql.SQLException {
        Cursor cursor = database.rawQuery("SELECT * FROM Weather", null);

        database.execSQL("DROP TABLE Weather");
        TableUtils.createTableIfNotExists(connectionSource, Weather.class);
        if (cursor == null) return;
        if (cursor.moveToFirst()) {
            do {
                String query = "INSERT INTO Weather VALUES(" +
                        cursor.getInt(cursor.getColumnIndex("id")) + ", " +
                        "?, " +
                        "null, " +
                        cursor.getInt(cursor.getColumnIndex("location_id")) + ")";

                database.execSQL(query, new Object[]{cursor.getString(cursor.getColumnIndex("json"))});
            } while (cursor.moveToNext());
        }
        cursor.close();
    }

    /**
     * Ten positional values: `position` first, four bound text fields (name, property, pdf URL,
     * its update value), NULL, itinerary id, then the old `id`, latitude and longitude.
     */
    private void rebuildLocationTable(SQLiteDatabase database) throws java.sql.SQLException {
        Cursor cursor = database.rawQuery("SELECT * FROM Location", null);

        database.execSQL("DROP TABLE Location");
        TableUtils.createTableIfNotExists(connectionSource, Location.class);
        if (cursor == null) return;
        if (cursor.moveToFirst()) {
            do {
                String query = "INSERT INTO Location VALUES(" +
                        cursor.getInt(cursor.getColumnIndex("position")) + ", " +
                        "?, " +
                        "?, " +
                        "?, " +
                        "?, " +
                        "null , " +
                        cursor.getInt(cursor.getColumnIndex("itinerary_id")) + ", " +
                        cursor.getInt(cursor.getColumnIndex("id")) + ", " +
                        cursor.getDouble(cursor.getColumnIndex("latitude")) + ", " +
                        cursor.getDouble(cursor.getColumnIndex("longitude")) + ")";

                database.execSQL(query, new Object[]{
                        cursor.getString(cursor.getColumnIndex("name")),
                        cursor.getString(cursor.getColumnIndex("property")),
                        cursor.getString(cursor.getColumnIndex("pdfUrl")),
                        cursor.getString(cursor.getColumnIndex("pdfUrlLastUpdate"))});
            } while (cursor.moveToNext());
        }
        cursor.close();
    }

    /**
     * Twelve positional values. The legacy `lastUpdate` is bound as a string, and two pairs of
     * NULLs fill columns the old table lacked. The old `id` goes into the tenth position, which is
     * what `movePoiDocuments` and `updatePoiIcons` later match on.
     */
    private void rebuildPointOfInterestsTable(SQLiteDatabase database) throws java.sql.SQLException {
        Cursor cursor = database.rawQuery("SELECT * FROM points_of_interests", null);

        database.execSQL("DROP TABLE points_of_interests");
        TableUtils.createTableIfNotExists(connectionSource, PointOfInterests.class);
        if (cursor == null) return;
        if (cursor.moveToFirst()) {
            do {
                String query = "INSERT INTO points_of_interests VALUES(" +
                        "?, " +
                        "?, " +
                        "?, " +
                        "null, " +
                        "null, " +
                        "?, " +
                        "?, " +
                        cursor.getInt(cursor.getColumnIndex("itinerary_id")) + ", " +
                        "null, " +
                        cursor.getInt(cursor.getColumnIndex("id")) + ", " +
                        cursor.getDouble(cursor.getColumnIndex("latitude")) + ", " +
                        cursor.getDouble(cursor.getColumnIndex("longitude")) + ")";

                database.execSQL(query, new Object[]{
                        cursor.getString(cursor.getColumnIndex("infoLabel")),
                        cursor.getString(cursor.getColumnIndex("country")),
                        cursor.getString(cursor.getColumnIndex("fileUrl")),
                        cursor.getString(cursor.getColumnIndex("lastUpdate")),
                        cursor.getString(cursor.getColumnIndex("longDescription"))});
            } while (cursor.moveToNext());
        }
        cursor.close();
    }

    private void saveItineraryImages(SQLiteDatabase database, int holidayId, String filesPath)
            throws IOException {
        // Only one row is read. Blob column 1 becomes the logo and blob column 2 the background,
        // and each is written as a PNG and recorded as an asset. An empty result writes nothing.
        Cursor cursor = database.rawQuery("SELECT * FROM imagesdata WHERE holidayId = " + holidayId,
                null);

        if (cursor != null) {
            if (!cursor.moveToFirst()) {
                cursor.close();
                return;
            }

            byte[] image = cursor.getBlob(1);
            // Decoding to ARGB_8888 keeps full colour and alpha before the image is re-encoded.
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inDither = true;
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;

            File file = new File(filesPath + holidayId + "/" + "images/logo.png");
            FileOutputStream outputStream = new FileOutputStream(file);
            // PNG is lossless, so the quality argument of 100 has no effect on the output.
            BitmapFactory.decodeByteArray(image, 0, image.length, options).compress(Bitmap.CompressFormat.PNG, 100, outputStream);
            outputStream.flush();
            outputStream.close();

            // The six asset values follow the order used by every asset insert in this class: id
            // (NULL, so SQLite assigns one), holiday id, local path, name, URL, type. The URL is
            // left empty for these two images.
            database.execSQL("INSERT INTO asset VALUES(null, " + holidayId + ", " +
                    "?, " + "'logo.png', " + "'', 'ITINERARY_LOGO_IMAGE')",
                    new Object[]{file.getAbsolutePath()});

            // The same decode options are reused for the background blob in column 2.
            image = cursor.getBlob(2);

            file = new File(filesPath + holidayId + "/" + "images/background.png");
            outputStream = new FileOutputStream(file);
            BitmapFactory.decodeByteArray(image, 0, image.length, options).compress(Bitmap.CompressFormat.PNG, 100, outputStream);
            outputStream.flush();
            outputStream.close();
            database.execSQL("INSERT INTO asset VALUES(null, " + holidayId + ", " +
                    "?, " + "'background.png', " + "'', " +
                    "'ITINERARY_BACKGROUND_IMAGE')", new Object[]{file.getAbsolutePath()});

            cursor.close();
        }
    }

    /**
     * Joins each legacy PDF to its travel-document row. Every match is moved into the new folder
     * layout as an asset, and then a document row pointing at that asset is inserted.
     */
    private void moveTravelDocuments(SQLiteDatabase database, int holidayId, String filesPath) {
        Cursor cursor = database.rawQuery("SELECT * FROM pdfdata INNER JOIN travel_document " +
                "ON pdfdata.documentId=travel_document.id", null);
        int assetId;
        String documentType;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    documentType = "TRAVEL_DOC";
                    assetId = moveDocumentFile(cursor, database, holidayId, filesPath, documentType);
                    insertDocumentRecord(cursor, database, assetId, documentType);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
    }

    /**
     * Same flow as travel documents but over the destination-document join. It returns `true` when
     * at least one row matched, and that flag is passed on to the download task manager.
     */
    private boolean moveDestinationDocuments(SQLiteDatabase database,
                                          int holidayId, String filesPath) {
        Cursor cursor = database.rawQuery("SELECT * FROM pdfdata INNER JOIN destination_document " +
                "ON pdfdata.documentId=destination_document.id", null);
        Boolean hasDestinationDocuments = false;
        String documentType;
        int assetId;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                hasDestinationDocuments = true;
                do {
                    documentType = "DESTINATION_DOC";
                    assetId = moveDocumentFile(cursor, database, holidayId, filesPath, documentType);
                    insertDocumentRecord(cursor, database, assetId, documentType);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return hasDestinationDocuments;
    }

    /**
     * Location PDFs are turned into assets only, with no document row. `moveDocumentFile` also
     * writes the asset id onto the matching location.
     */
    private boolean moveLocationDocuments(SQLiteDatabase database,
                                       int holidayId, String filesPath) {
        Cursor cursor = database.rawQuery("SELECT * FROM pdfdata INNER JOIN location " +
                "ON pdfdata.documentId=location._id", null);
        String pdfType;
        Boolean hasLocations = false;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                hasLocations = true;
                do {
                    pdfType = "LOCATION_DOCS";
                    moveDocumentFile(cursor, database, holidayId, filesPath, pdfType);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return hasLocations;
    }

    /**
     * The row's own `pdfType` picks the branch in `moveDocumentFile`. Only the two POI types do
     * anything there, and any other type returns 0, which is then written as the POI's `asset_id`.
     * An empty `fileUrl` also yields 0.
     */
    private void movePoiDocuments(SQLiteDatabase database, int holidayId, String filesPath) {
        Cursor cursor = database.rawQuery("SELECT * FROM pdfdata INNER JOIN points_of_interests " +
                "ON pdfdata.documentId=points_of_interests._id", null);
        String documentType;
        int assetId, pdfId;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    documentType = cursor.getString(cursor.getColumnIndex("pdfType"));
                    pdfId = cursor.getInt(cursor.getColumnIndex("id"));
                    assetId = moveDocumentFile(cursor, database, holidayId, filesPath, documentType);
                    database.execSQL("UPDATE points_of_interests SET asset_id = " + assetId +
                            " WHERE id = " + pdfId);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
    }

    /**
     * Copies each POI's legacy icon label from the `icon` table into the new `iconId` and
     * `iconLabel` columns. Rows whose `icon_id` is NULL are skipped, and an id with no matching
     * icon leaves the row unchanged.
     */
    private void updatePoiIcons(SQLiteDatabase database) {
        Cursor cursor = database.rawQuery("SELECT * FROM points_of_interests", null);
        int iconId;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    if (!cursor.isNull(cursor.getColumnIndex("icon_id"))) {
                        iconId = cursor.getInt(cursor.getColumnIndex("icon_id"));
                        int poiId = cursor.getInt(cursor.getColumnIndex("id"));
                        Cursor iconCursor = database.rawQuery("SELECT * FROM icon WHERE id = " +
                                iconId, null);
                        if (iconCursor.moveToFirst()) {
                            String iconLabel = iconCursor.getString(iconCursor.getColumnIndex("label"));
                            iconCursor.close();
                            database.execSQL("UPDATE points_of_interests SET iconId = " + iconId +
                                    ", iconLabel = ?" +
                                    " WHERE id = " + poiId, new Object[]{iconLabel});
                        }
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
    }

    /**
     * Inserts a document row for the cursor's current document, linked to the given asset.
     */
    private void insertDocumentRecord(Cursor cursor, SQLiteDatabase database,
                                  int assetId, String documentType) {
        int documentId = cursor.getInt(cursor.getColumnIndex("documentId"));
        String url = cursor.getString(cursor.getColumnIndex("url"));

        // Eight positional values: legacy `documentId`, name, URL, `lastUpdate`, holiday id, a
        // literal 0, document type, and the asset id from `moveDocumentFile`.
        database.execSQL(
                "INSERT INTO document VALUES(" +
                        documentId + ", " +
                        "?, " +
                        "?, " +
                        "?, " +
                        "?, " +
                        "0, " + "?, " +
                        assetId + ")",
                new Object[]{
                        cursor.getString(cursor.getColumnIndex("name")),
                        url,
                        cursor.getString(cursor.getColumnIndex("lastUpdate")),
                        cursor.getString(cursor.getColumnIndex("holidayId")),
                        documentType});
    }

    /**
     * Moves one legacy file into its new folder, inserts an asset row and returns that row's
     * `_id`. The `default` branch and a POI row with an empty URL return 0. After each insert the
     * new id is read as the last row in `_id` order, that is, the largest `_id` in the table.
     */
    private int moveDocumentFile(Cursor cursor, SQLiteDatabase database,
                                 int holidayId, String filesPath, String documentType) {
        String newPath;
        String name;
        String url;
        String query;
        int id = cursor.getInt(cursor.getColumnIndex("documentId"));
        int assetId = 0;

        switch (documentType) {
            case "LOCATION_DOCS":
                int locationId = cursor.getInt(cursor.getColumnIndex("locationId"));
                url = cursor.getString(cursor.getColumnIndex("pdfUrl"));
                name = FileUtils.INSTANCE.getFileName(url);
                query = "INSERT INTO asset VALUES(null, " + holidayId + ", '', ?, ?, ?)";
                database.execSQL(query, new Object[]{name, url, documentType});

                Cursor assetCursor = database.rawQuery("SELECT * FROM asset ORDER BY _id", null);
                assetCursor.moveToLast();
                assetId = assetCursor.getInt(0);
                assetCursor.close();

                // Legacy location PDFs are named by location id. With location 7, asset 42 and
                // holiday 5, `<filesDir>/pdf_7.pdf` moves to
                // `<filesDir>/5/map/location/42/<name>`. The asset row is inserted with an empty
                // path and gets its path afterwards.
                File oldFile = new File(filesPath + "pdf_" + locationId + ".pdf");
                File dir = new File(filesPath + holidayId + "/" + "map/location/" + assetId);
                dir.mkdir();
                File newFile = new File(filesPath + holidayId + "/" + "map/location/" + assetId +
                        "/" + name);
                oldFile.renameTo(newFile);  // move the files
                query = "UPDATE asset SET localPath = ? WHERE _id = " + assetId;
                database.execSQL(query, new Object[]{newFile.getAbsolutePath()});
                query = "UPDATE location SET asset_id = " + assetId + " WHERE id = " + locationId;
                database.execSQL(query);
                break;
            case "pointOfInterestsImage":
            case "pointOfInterestsPdf":
                int itemId = cursor.getInt(cursor.getColumnIndex("_id"));
                url = cursor.getString(cursor.getColumnIndex("fileUrl"));
                // An empty URL returns 0 before any asset row is inserted or any file is touched.
                if (url.isEmpty()) return 0;
                name = FileUtils.INSTANCE.getFileName(url);
                String extension;
                String poiDocType;
                if (documentType.equals("pointOfInterestsImage")) {
                    poiDocType = "POI_IMAGE";
                    if (name == null) name = "";
                    // The extension is whatever follows the last dot. For `photo.jpg` it is `jpg`,
                    // so the legacy file is `poi_<id>.jpg`. A name with no dot gives the whole
                    // name, because `lastIndexOf` returns -1 and the substring starts at 0. A NULL
                    // name becomes empty, which gives `poi_<id>.` as the path.
                    extension = name.substring(name.lastIndexOf(".") + 1);
                    oldFile = new File(filesPath + "poi_" + itemId + "." + extension);
                } else {
                    poiDocType = "POI_DOCS";
                    oldFile = new File(filesPath + "poi_" + itemId + ".pdf");
                }

                query = "INSERT INTO asset VALUES(null, " + holidayId + ", '', ?, ?, ?)";
                database.execSQL(query, new Object[]{name, url, poiDocType});

                assetCursor = database.rawQuery("SELECT * FROM asset ORDER BY _id", null);
                assetCursor.moveToLast();
                assetId = assetCursor.getInt(0);
                assetCursor.close();

                // POI files go under the same `map/location/<assetId>` folder as location PDFs,
                // keyed by the new asset id.
                dir = new File(filesPath + holidayId + "/" + "map/location/" + assetId);
                dir.mkdir();
                newFile = new File(filesPath + holidayId + "/" + "map/location/" + assetId +
                        "/" + name);
                oldFile.renameTo(newFile);
                query = "UPDATE asset SET localPath = ? WHERE _id = " + assetId;
                database.execSQL(query, new Object[]{newFile.getAbsolutePath()});
                break;
            case "TRAVEL_DOC":
            case "DESTINATION_DOC":
                url = cursor.getString(cursor.getColumnIndex("url"));
                name = FileUtils.INSTANCE.getFileName(url);
                // Travel and destination PDFs are keyed by the legacy document id both in the old
                // file name and in the new `doc/<id>` folder. The file is moved first so the asset
                // row can be inserted with its final path.
                oldFile = new File(filesPath + "pdf_" + id + ".pdf");
                dir = new File(filesPath + holidayId + "/" + "doc/" + id);
                dir.mkdir();
                newFile = new File(filesPath + holidayId + "/" + "doc/" + id + "/" + name);
                oldFile.renameTo(newFile);  // move the files
                newPath = newFile.getAbsolutePath();
                query = "INSERT INTO asset VALUES(null, " + holidayId + ", ?, ?, ?, ?)";
                database.execSQL(query, new Object[]{newPath, name, url, documentType});
                assetCursor = database.rawQuery("SELECT * FROM asset ORDER BY _id", null);
                assetCursor.moveToLast();
                assetId = assetCursor.getInt(0);
                assetCursor.close();
                break;
            default:
                break;
        }
        return assetId;
    }
}

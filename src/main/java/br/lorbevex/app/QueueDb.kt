/*
 * Keeps an on-disk queue in SQLite, stored per session, for JSON samples, unique diagnostic-code
 * pairs and timestamped base64 CAN batches. The writers are newSession, add, addDtc and
 * addCanBatch. nextWork picks which session to drain, batch, dtcs and canBatches read its rows,
 * and markSent, markCanSent and dropSession delete them. Every public database method is
 * synchronized on the single instance that get returns. The pending field caches the sample count,
 * and -1 means unknown, so the next pendingCount reloads it.
 */
package br.lorbevex.app

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import java.util.concurrent.atomic.AtomicInteger

class QueueDb private constructor(context: Context) :
    SQLiteOpenHelper(context.applicationContext, DB_NAME, null, DB_VERSION) {

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE sessions (id INTEGER PRIMARY KEY AUTOINCREMENT, vehicle_id TEXT NOT NULL, device TEXT NOT NULL, trip_id TEXT NOT NULL DEFAULT '', ended INTEGER NOT NULL DEFAULT 0)")
        db.execSQL("CREATE TABLE samples (id INTEGER PRIMARY KEY AUTOINCREMENT, session_id INTEGER NOT NULL, json TEXT NOT NULL)")
        // The (session_id, id) index serves the per-session reads in id order in batch and the
        // id-range delete in markSent.
        db.execSQL("CREATE INDEX samples_session ON samples(session_id, id)")
        // The composite key makes each (session, code, kind) triple unique, and addDtc's INSERT OR
        // IGNORE relies on it so a repeated code is stored once.
        db.execSQL("CREATE TABLE dtcs (session_id INTEGER NOT NULL, code TEXT NOT NULL, kind TEXT NOT NULL, PRIMARY KEY (session_id, code, kind))")
        // The same DDL is reused by onUpgrade, so databases at version 2 get an identical
        // can_batches table.
        db.execSQL(CAN_DDL)
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // Coming from version 1, all queued data is dropped and the full schema is rebuilt. Coming
        // from version 2, only can_batches is added and existing rows are kept.
        if (oldVersion < 2) {
            listOf("dtcs", "samples", "sessions").forEach { db.execSQL("DROP TABLE IF EXISTS $it") }
            onCreate(db)
        } else if (oldVersion < 3) {
            db.execSQL(CAN_DDL)
        }
    }

    // Contagem de samples pendentes em memória (evita SELECT COUNT a cada gravação).
    private val pending = AtomicInteger(-1)
    /**
     * Counts samples across all sessions. The COUNT runs only while the cache is -1, and
     * compareAndSet writes the result only if the cache is still -1.
     */
    @Synchronized
    fun pendingCount(): Int {
        if (pending.get() < 0) {
            readableDatabase.rawQuery("SELECT COUNT(*) FROM samples", null)
                .use { it.moveToFirst(); pending.compareAndSet(-1, it.getInt(0)) }
        }
        return pending.get()
    }

    @Synchronized
    fun newSession(vehicleId: String, device: String): Long {
        val db = writableDatabase
        // Encerra todas as sessões anteriores antes de abrir a nova.
        db.execSQL("UPDATE sessions SET ended = 1")
        val values = ContentValues().apply {
            put("vehicle_id", vehicleId)
            put("device", device)
        }
        return db.insertOrThrow("sessions", null, values)
    }

    @Synchronized
    fun endSession(id: Long) {
        writableDatabase.execSQL("UPDATE sessions SET ended = 1 WHERE id = ?", arrayOf<Any>(id))
    }

    @Synchronized
    fun add(sessionId: Long, json: String) {
        val db = writableDatabase
        // insertOrThrow throws on failure, so the counter is untouched then. While the count is
        // unknown (-1), no cap check happens until pendingCount reloads it. Example: with 200000
        // cached, the next add gives 200001 > MAX_ROWS and trim runs.
        db.insertOrThrow("samples", null, ContentValues().apply {
            put("session_id", sessionId)
            put("json", json)
        })
        // Teto do banco: acima de MAX_ROWS descarta os samples mais antigos.
        if (pending.get() >= 0 && pending.incrementAndGet() > MAX_ROWS) trim(db)
    }

    /**
     * Deletes the TRIM_ROWS lowest ids whatever their session, then sets the count to unknown
     * because the real number of deleted rows isn't tracked.
     */
    private fun trim(db: SQLiteDatabase) {
        db.execSQL("DELETE FROM samples WHERE id IN (SELECT id FROM samples ORDER BY id LIMIT ?)",
            arrayOf<Any>(TRIM_ROWS))
        pending.set(-1)   // recalcula na próxima leitura
    }

    @Synchronized
    fun addCanBatch(sessionId: Long, t0: Long, b64: String) {
        val db = writableDatabase
        db.insertOrThrow("can_batches", null, ContentValues().apply {
            put("session_id", sessionId); put("t0", t0); put("b64", b64)
        })
        // Limita a fila de lotes CAN: acima de MAX_CAN_BATCHES apaga os mais antigos.
        db.rawQuery("SELECT COUNT(*) FROM can_batches", null).use {
            if (it.moveToFirst() && it.getInt(0) > MAX_CAN_BATCHES)
                db.execSQL("DELETE FROM can_batches WHERE id IN (SELECT id FROM can_batches ORDER BY id LIMIT ?)",
                    arrayOf<Any>(TRIM_CAN_BATCHES))
        }
    }

    /**
     * Returns at most limit batches of one session, oldest id first.
     */
    @Synchronized
    fun canBatches(sessionId: Long, limit: Int): List<CanBatch> =
        readableDatabase.rawQuery(
            "SELECT id, t0, b64 FROM can_batches WHERE session_id = ? ORDER BY id LIMIT ?",
            arrayOf(sessionId.toString(), limit.toString())
        ).use { c ->
            buildList(c.count) {
                while (c.moveToNext()) add(CanBatch(c.getLong(0), c.getLong(1), c.getString(2)))
            }
        }

    @Synchronized
    fun markCanSent(id: Long) {
        writableDatabase.execSQL("DELETE FROM can_batches WHERE id = ?", arrayOf<Any>(id))
    }

    @Synchronized
    fun addDtc(sessionId: Long, code: String, kind: String) {
        writableDatabase.execSQL(
            "INSERT OR IGNORE INTO dtcs (session_id, code, kind) VALUES (?,?,?)",
            arrayOf<Any>(sessionId, code, kind),
        )
    }

    /**
     * Picks the lowest-id session that is ended or still has samples, DTCs or CAN batches. An open
     * session with nothing queued is skipped, and the result is null when no session qualifies.
     */
    @Synchronized
    fun nextWork(): QueueSession? =
        readableDatabase.rawQuery(
            """SELECT id, vehicle_id, device, trip_id, ended FROM sessions s
            WHERE ended = 1 OR EXISTS (SELECT 1 FROM samples WHERE session_id = s.id)
               OR EXISTS (SELECT 1 FROM dtcs WHERE session_id = s.id)
               OR EXISTS (SELECT 1 FROM can_batches WHERE session_id = s.id)
            ORDER BY id LIMIT 1""", null,
        ).use { c ->
            if (!c.moveToFirst()) null
            else QueueSession(c.getLong(0), c.getString(1), c.getString(2), c.getString(3), c.getInt(4) == 1)
        }

    /**
     * Returns at most limit samples of one session in ascending id. markSent depends on this
     * order.
     */
    @Synchronized
    fun batch(sessionId: Long, limit: Int): List<QueueRow> =
        readableDatabase.rawQuery(
            "SELECT id, json FROM samples WHERE session_id = ? ORDER BY id LIMIT ?",
            arrayOf(sessionId.toString(), limit.toString()),
        ).use { c ->
            buildList(c.count) {
                while (c.moveToNext()) add(QueueRow(c.getLong(0), c.getString(1)))
            }
        }

    /**
     * Returns all DTC pairs of the session, with no limit or ordering.
     */
    @Synchronized
    fun dtcs(sessionId: Long): List<Pair<String, String>> =
        readableDatabase.rawQuery(
            "SELECT code, kind FROM dtcs WHERE session_id = ?", arrayOf(sessionId.toString()),
        ).use { c -> buildList { while (c.moveToNext()) add(c.getString(0) to c.getString(1)) } }

    @Synchronized
    fun markSent(sessionId: Long, rows: List<QueueRow>, dtcs: List<Pair<String, String>>) {
        val db = writableDatabase
        // The sample and DTC deletions commit together or not at all.
        db.beginTransaction()
        try {
            if (rows.isNotEmpty())
                // Deletes every sample of the session with an id from the first to the last id in
                // rows, so rows must be ascending as batch returns them. Example: rows with ids 10
                // and 25 also remove ids 11 to 24.
                db.execSQL(
                    "DELETE FROM samples WHERE id BETWEEN ? AND ? AND session_id = ?",
                    arrayOf<Any>(rows.first().id, rows.last().id, sessionId),
                )
            for ((code, kind) in dtcs)
                db.execSQL(
                    "DELETE FROM dtcs WHERE session_id = ? AND code = ? AND kind = ?",
                    arrayOf<Any>(sessionId, code, kind),
                )
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
        // The sample count changed by an unknown amount, so it is marked for recount.
        pending.set(-1)
    }

    @Synchronized
    fun setTrip(sessionId: Long, tripId: String) {
        writableDatabase.execSQL(
            "UPDATE sessions SET trip_id = ? WHERE id = ?", arrayOf<Any>(tripId, sessionId),
        )
    }

    @Synchronized
    fun dropSession(sessionId: Long) {
        // Deletes the session's samples, DTCs and CAN batches, then the session row itself.
        val db = writableDatabase
        db.execSQL("DELETE FROM samples WHERE session_id = ?", arrayOf<Any>(sessionId))
        db.execSQL("DELETE FROM dtcs WHERE session_id = ?", arrayOf<Any>(sessionId))
        db.execSQL("DELETE FROM can_batches WHERE session_id = ?", arrayOf<Any>(sessionId))
        db.execSQL("DELETE FROM sessions WHERE id = ?", arrayOf<Any>(sessionId))
        pending.set(-1)
    }

    // Apaga todos os pendentes e as sessões encerradas; a sessão ativa permanece.
    @Synchronized
    fun clearAll() {
        val db = writableDatabase
        db.execSQL("DELETE FROM samples")
        db.execSQL("DELETE FROM dtcs")
        db.execSQL("DELETE FROM can_batches")
        // Sessions with ended = 0 survive, so a session opened by newSession stays usable.
        db.execSQL("DELETE FROM sessions WHERE ended = 1")
        pending.set(-1)
    }

    companion object {
        private const val DB_NAME = "queue.db"
        private const val DB_VERSION = 3
        // Acima de MAX libera os TRIM mais antigos.
        private const val MAX_ROWS = 200_000
        private const val TRIM_ROWS = 20_000
        /**
         * The CAN queue cap and the number of oldest batches removed when it is exceeded.
         */
        private const val MAX_CAN_BATCHES = 600
        private const val TRIM_CAN_BATCHES = 100

        private const val CAN_DDL =
            "CREATE TABLE can_batches (id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "session_id INTEGER NOT NULL, t0 INTEGER NOT NULL, b64 TEXT NOT NULL)"

        @Volatile private var instance: QueueDb? = null
        fun get(context: Context): QueueDb =
            instance ?: synchronized(this) { instance ?: QueueDb(context).also { instance = it } }
    }
}

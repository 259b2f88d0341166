package expo.modules.triprecorder

import android.location.Location
import android.util.Base64
import org.json.JSONArray
import java.io.File

/**
 * One user's trips under `root/userId`, encrypted with [cipher]: `id.meta` holds the metadata and
 * `id.points` one encrypted line per fix, appended as it arrives so that it survives the process.
 */
class TripStore(root: File, userId: String, private val cipher: AesGcmCipher) {
    private val dir = File(root, userId)

    fun begin(meta: TripMeta) {
        dir.mkdirs()
        writeMeta(meta)
    }

    fun append(id: String, point: RawPoint) =
        pointsFile(id).appendText(seal("${point.lat},${point.lng},${point.accuracyM},${point.t}") + "\n")

    /** Ends the trip at [endedAt]; one too short in time or distance is deleted. Returns whether it was kept. */
    fun finish(id: String, endedAt: Long, config: RecorderConfig): Boolean {
        val meta = readMeta(metaFile(id)).copy(endedAt = endedAt)
        val path = points(id).zipWithNext { a, b ->
            FloatArray(1).also { Location.distanceBetween(a.lat, a.lng, b.lat, b.lng, it) }[0].toDouble()
        }.sum()
        val kept = endedAt - meta.startedAt >= config.minDurationS * 1000L && path >= config.minDistanceM
        if (kept) writeMeta(meta) else delete(id)
        return kept
    }

    /** Finished trips not yet acknowledged, oldest first. */
    fun finished(): List<StoredTrip> =
        dir.listFiles { f -> f.name.endsWith(".meta") }.orEmpty()
            .map(::readMeta)
            .filter { it.endedAt != null }
            .sortedBy { it.startedAt }
            .map { StoredTrip(it, points(it.id)) }

    fun acknowledge(ids: List<String>) = ids.forEach(::delete)

    private fun delete(id: String) {
        metaFile(id).delete()
        pointsFile(id).delete()
    }

    private fun metaFile(id: String) = File(dir, "$id.meta")

    private fun pointsFile(id: String) = File(dir, "$id.points")

    private fun points(id: String): List<RawPoint> {
        val file = pointsFile(id)
        if (!file.exists()) return emptyList()
        return file.readLines().map { line ->
            val (lat, lng, accuracy, t) = open(line).split(',')
            RawPoint(lat.toDouble(), lng.toDouble(), accuracy.toDouble(), t.toLong())
        }
    }

    private fun writeMeta(meta: TripMeta) = with(meta) {
        metaFile(id).writeText(seal(JSONArray(listOf(id, vehicleId, trigger.name, startedAt, endedAt)).toString()))
    }

    private fun readMeta(file: File): TripMeta {
        val j = JSONArray(open(file.readText()))
        return TripMeta(
            id = j.getString(0),
            vehicleId = if (j.isNull(1)) null else j.getString(1),
            trigger = TripTrigger.valueOf(j.getString(2)),
            startedAt = j.getLong(3),
            endedAt = if (j.isNull(4)) null else j.getLong(4),
        )
    }

    private fun seal(text: String) = Base64.encodeToString(cipher.encrypt(text.toByteArray()), Base64.NO_WRAP)

    private fun open(sealed: String) = String(cipher.decrypt(Base64.decode(sealed, Base64.NO_WRAP)))

    companion object {
        /** [raw] as a folder name: every character but letters, digits, `-` and `_` becomes `_`. */
        fun safeId(raw: String): String = raw.replace(Regex("[^A-Za-z0-9_-]"), "_")
    }
}

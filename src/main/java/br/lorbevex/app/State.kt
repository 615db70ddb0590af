/*
 * Bundle extensions that store GeoPoints as plain double arrays, three values per point, so they
 * survive in saved state. A bearing of -1 stands for a missing bearing. The single-point and list
 * forms use the same layout.
 */
package br.lorbevex.app

import android.os.Bundle

/* ======================================================================
 * Estado
 * ---------------------------------------------------------------- */

// Pontos vão no Bundle como [lat, lon, rumo]; rumo ausente é gravado como -1.
fun Bundle.putPoint(key: String, p: GeoPoint?) {
    // A null point writes nothing, so getPoint later returns null for this key.
    if (p == null) return
    putDoubleArray(key, doubleArrayOf(p.lat, p.lon, (p.bearing ?: -1).toDouble()))
}
fun Bundle.getPoint(key: String): GeoPoint? {
    val a = getDoubleArray(key) ?: return null
    if (a.size != 3) return null
    // A negative stored bearing comes back as null, and toInt truncates any fraction.
    return GeoPoint(a[0], a[1], a[2].toInt().takeIf { it >= 0 })
}
fun Bundle.putPoints(key: String, pts: List<GeoPoint>) {
    // Each point takes three slots, so two points need six doubles.
    val arr = DoubleArray(pts.size * 3)
    var i = 0
    for (p in pts) { arr[i++] = p.lat; arr[i++] = p.lon; arr[i++] = (p.bearing ?: -1).toDouble() }
    putDoubleArray(key, arr)
}
fun Bundle.getPoints(key: String): List<GeoPoint> {
    val a = getDoubleArray(key) ?: return emptyList()
    val out = ArrayList<GeoPoint>(a.size / 3)
    var i = 0
    // A trailing incomplete group is skipped, so a 7-element array gives two points.
    while (i + 2 < a.size) { out.add(GeoPoint(a[i], a[i+1], a[i+2].toInt().takeIf { it >= 0 })); i += 3 }
    return out
}

package br.lorbevex.app

/** Stream credentials: the path to publish to and the URL to watch. The publish path is a credential. */
data class LiveKey(val publishPath: String, val watchUrl: String) {
    /** The HLS playlist for the stream, derived from the watch URL. */
    val hlsUrl: String get() = watchUrl.replace("/watch/", "/hls/live/") + "/index.m3u8"
}

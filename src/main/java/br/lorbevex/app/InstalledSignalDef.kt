package br.lorbevex.app

/** One shared definition the user installed, and whether a newer version of it is available. */
data class InstalledSignalDef(
    val id: String,
    val title: String,
    val installedVersion: Int,
    val latestVersion: Int,
    val updateAvailable: Boolean,
    val accessible: Boolean,
    val status: String,
)

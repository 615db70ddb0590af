package br.lorbevex.app

import androidx.room.Entity
import androidx.room.PrimaryKey

// Sessão de captura: início, fim, instante da última amostra, piloto e nome.
@Entity(tableName = "trips")
data class Trip(
    @PrimaryKey val id: String,
    val startedAt: Long,
    val endedAt: Long?,
    val lastSampleAt: Long?,
    val driver: String?,
    val name: String? = null        // nome amigável
)

package br.lorbevex.app

import android.content.Context
import androidx.appcompat.app.AppCompatDelegate

import java.io.File

/** Preferências do app em SharedPreferences. */
class Prefs(context: Context) {
    /**
     * These calls take the constructor's context. Initializers run in declaration order, so they
     * run before appContext and sp exist.
     */
    init {
        ServerStatus.attach(context)
        GearSpecStore.attach(context)
        PidDefs.attach(context)
    }
    private val appContext = context.applicationContext
    private val sp = context.getSharedPreferences("lorbevex", Context.MODE_PRIVATE)

    /**
     * The build's SERVER_URL unless the system property obd.server names another, read each time.
     * It is not stored in the preferences, so it cannot be changed per device.
     */
    val server: String get() = System.getProperty("obd.server") ?: BuildConfig.SERVER_URL
    /** Diretório do cache HTTP. */
    val httpCacheDir: File = File(context.cacheDir, "http")

    /* O token é guardado cifrado (TokenVault). Um valor legado em claro é migrado para a
     * forma cifrada na primeira leitura. */
    var token: String?
        get() {
            // The sealed key wins whenever it exists, so a leftover plaintext value is never
            // returned once a sealed one is stored.
            val enc = sp.getString("token_enc", null)
            if (enc != null) return TokenVault.open(enc)
            // A legacy plaintext value is written back through the setter. That removes the
            // "token" key and stores the sealed form, so the next read takes the "token_enc"
            // branch.
            return sp.getString("token", null)?.also { token = it }
        }
        set(v) = sp.edit().remove("token").apply {
            // The plaintext key is removed on every write. Setting null therefore clears both
            // forms, and a non-null value leaves only the sealed copy.
            if (v == null) remove("token_enc") else putString("token_enc", TokenVault.seal(v))
        }.apply()

    /** Dono dos dados enfileirados neste aparelho. */
    var queueOwner: String?
        get() = sp.getString("queue_owner", null)
        set(v) = sp.edit().putString("queue_owner", v).apply()

    /** Esquece o estado ligado à conta atual no aparelho. */
    fun clearAccountState() {
        // These key names must match the ones used by pendingInvite, vehicleId, raceVehicleId and
        // raceCar. The token and queueOwner are left in place.
        sp.edit().remove("vehicle_id").remove("pending_invite").remove("race_vehicle").remove("race_car").apply()
        for (n in listOf("obs_overlay", "live_stream"))
            appContext.getSharedPreferences(n, Context.MODE_PRIVATE).edit().clear().apply()
        // Only the "pending" entry is dropped from this file. Its other keys survive an account
        // change.
        appContext.getSharedPreferences("race_sync", Context.MODE_PRIVATE).edit().remove("pending").apply()
    }

    /** Epoch-ms do último prompt de atualização (0 = nunca). */
    var updateAskedAt: Long
        get() = sp.getLong("update_asked_at", 0L)
        set(v) = sp.edit().putLong("update_asked_at", v).apply()

    /** Assistente de primeiro uso concluído; ausente conta como concluído. */
    var wizardDone: Boolean
        get() = sp.getBoolean("wizard_done", true)
        set(v) = sp.edit().putBoolean("wizard_done", v).apply()

    /** Código de convite pendente. */
    var pendingInvite: String?
        get() = sp.getString("pending_invite", null)
        set(v) = sp.edit().putString("pending_invite", v).apply()

    var vehicleId: String
        get() = sp.getString("vehicle_id", "")!!
        set(v) = sp.edit().putString("vehicle_id", v).apply()
    /**
     * Protocols are stored per vehicle, for example vehicle "abc" uses key "proto_abc". An empty
     * vehicleId shares the single key "proto_".
     */
    fun protocolFor(vehicleId: String): String? = sp.getString("proto_$vehicleId", null)
    fun setProtocol(vehicleId: String, p: String) = sp.edit().putString("proto_$vehicleId", p).apply()

    // --- Adapter ---
    var adapterMac: String?
        get() = sp.getString("mac", null)
        set(v) = sp.edit().putString("mac", v).apply()

    /** Origem dos dados; padrão "elm". */
    var source: String
        get() = sp.getString("source", "elm")!!
        set(v) = sp.edit().putString("source", v).apply()

    /** Host da ECU; vazio por padrão. Gravado sem espaços nas pontas. */
    var ecuHost: String
        get() = sp.getString("ecu_host", "")!!
        set(v) = sp.edit().putString("ecu_host", v.trim()).apply()

    /** Modo CAN bruto; desligado por padrão. */
    var canRaw: Boolean
        get() = sp.getBoolean("can_raw", false)
        set(v) = sp.edit().putBoolean("can_raw", v).apply()

    /** Bitrate CAN do modo bruto (bps). */
    var canRawBitrate: Int
        get() = sp.getInt("can_raw_bitrate", 500_000)
        set(v) = sp.edit().putInt("can_raw_bitrate", v).apply()

    /** Modo CAN bruto com IDs estendidos. */
    var canRawExtended: Boolean
        get() = sp.getBoolean("can_raw_ext", false)
        set(v) = sp.edit().putBoolean("can_raw_ext", v).apply()

    /** Definições CAN instaladas: JSON, título e versão por id. */
    fun canDef(id: String): String? = sp.getString("can_def_$id", null)
    /**
     * A definition with no stored title shows the localized default name.
     */
    fun canDefTitle(id: String): String = sp.getString("can_def_t_$id", null) ?: Str.of(R.string.api_definicao)
    /**
     * Returns 0 when the id has never been saved.
     */
    fun canDefVersion(id: String): Int = sp.getInt("can_def_v_$id", 0)
    /** Id da definição ativa ("" = nenhuma). */
    var activeCanDef: String
        get() = sp.getString("can_def_active", "")!!
        set(v) = sp.edit().putString("can_def_active", v).apply()
    /** Ids com definição instalada. */
    fun installedCanDefs(): Set<String> = sp.getStringSet("can_defs", emptySet())!!
    /**
     * The id set is rebuilt with "+" instead of being changed in place. Saving an existing id
     * overwrites its JSON, version and title and leaves the set unchanged.
     */
    fun saveCanDef(id: String, json: String, version: Int, title: String) = sp.edit()
        .putString("can_def_$id", json).putInt("can_def_v_$id", version).putString("can_def_t_$id", title)
        .putStringSet("can_defs", installedCanDefs() + id).apply()
    /**
     * If the removed id is the active one, the active id is reset to "" in the same edit. This
     * means no active id ever points at a removed definition.
     */
    fun removeCanDef(id: String) = sp.edit()
        .remove("can_def_$id").remove("can_def_v_$id").remove("can_def_t_$id")
        .apply { if (activeCanDef == id) putString("can_def_active", "") }
        .putStringSet("can_defs", installedCanDefs() - id).apply()

    // --- Dispositivo trace: endereço e número de série ---
    var traceAddress: String?
        get() = sp.getString("trace_address", null)
        set(v) = sp.edit().putString("trace_address", v).apply()

    var traceSerial: String?
        get() = sp.getString("trace_serial", null)
        set(v) = sp.edit().putString("trace_serial", v).apply()

    /** Compartilhamento ao vivo da corrida; desligado por padrão. */
    var raceShare: Boolean
        get() = sp.getBoolean("race_share", false)
        set(v) = sp.edit().putBoolean("race_share", v).apply()

    /** Mapa da tela Corrida em satélite; desligado por padrão. */
    var raceMapSat: Boolean
        get() = sp.getBoolean("race_map_sat", false)
        set(v) = sp.edit().putBoolean("race_map_sat", v).apply()

    /** Rastro no mapa da Corrida; desligado por padrão. */
    var raceMapTrails: Boolean
        get() = sp.getBoolean("race_map_trails", false)
        set(v) = sp.edit().putBoolean("race_map_trails", v).apply()

    /** Origem do GPS da tela Corrida; padrão "phone". */
    var raceGps: String
        get() = sp.getString("race_gps", "phone")!!
        set(v) = sp.edit().putString("race_gps", v).apply()

    /** Veículo selecionado na tela Corrida. */
    var raceVehicleId: String
        get() = sp.getString("race_vehicle", "")!!
        set(v) = sp.edit().putString("race_vehicle", v).apply()

    /** Nome do carro selecionado na tela Corrida. */
    var raceCar: String
        get() = sp.getString("race_car", "")!!
        set(v) = sp.edit().putString("race_car", v).apply()

    /** Host do dispositivo trace; gravado sem espaços nas pontas. */
    var traceHost: String
        get() = sp.getString("trace_host", "")!!
        set(v) = sp.edit().putString("trace_host", v.trim()).apply()

    // --- Catálogo ECU salvo como JSON; null = nenhum salvo ---
    var ecuCatalog: String?
        get() = sp.getString("ecu_catalog", null)
        set(v) = sp.edit().putString("ecu_catalog", v).apply()

    // --- Preset de transmissão (TX) por veículo ---
    fun preset(vehicleId: String): TxPreset? = TxPreset.fromJson(sp.getString("tx_preset_$vehicleId", null))
    /**
     * Stored per vehicle. preset() passes null to TxPreset.fromJson when nothing was saved.
     */
    fun setPreset(vehicleId: String, p: TxPreset) {
        sp.edit().putString("tx_preset_$vehicleId", p.toJson()).apply()
    }

    // --- Dashboard: período dos polls ---
    var dashPeriod: Int
        get() = sp.getInt("dash_period", DashCards.DEFAULT_PERIOD)
        set(v) = sp.edit().putInt("dash_period", v).apply()

    // --- Dashboard: cartões exibidos ---
    var dashCards: List<DashCard>
        get() = DashCards.parse(sp.getString("dash_cards", null))
        set(v) = sp.edit().putString("dash_cards", DashCards.serialize(v)).apply()

    // --- Aparência: modo de tema; padrão -1 ---
    var themeMode: Int
        get() = sp.getInt("theme_mode", AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
        set(v) = sp.edit().putInt("theme_mode", v).apply()

    // --- Idioma da interface: 'system' (padrão) ou um código de idioma ---
    var language: String
        get() = sp.getString("language", "system") ?: "system"
        set(v) = sp.edit().putString("language", v).apply()

}

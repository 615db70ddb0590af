package br.lorbevex.app

import android.content.Context
import java.io.File
import org.json.JSONArray

/**
 * Salva os layouts do overlay + a seleção ativa.
 * Usa SharedPreferences com JSON (sem dependências extras).
 */
class OverlayStore(context: Context) {
    private val sp = context.getSharedPreferences("overlay_layouts", Context.MODE_PRIVATE)
    /**
     * The image directory is set before any save, because save prunes images and all() may save on
     * its first call.
     */
    init {
        // Imagens da toolbox vivem em filesDir.
        OverlayImages.dir = File(context.applicationContext.filesDir, "overlay_images")
        GearSpecStore.attach(context)
    }

    /** Todos os layouts. Se não houver nenhum salvo, cria o padrão. */
    fun all(): List<OverlayLayout> {
        // With nothing stored, the default is saved at once, so later calls return the same id.
        val raw = sp.getString("layouts", null) ?: return listOf(defaultLayout().also { save(listOf(it)) })
        // Unreadable JSON also resets to the default and overwrites what was stored. Entries that
        // fail alone are skipped, which can leave an empty list.
        return runCatching {
            val arr = JSONArray(raw)
            (0 until arr.length()).mapNotNull {
                runCatching { OverlayLayout.fromJson(arr.getJSONObject(it)) }.getOrNull()
            }
        }.getOrNull() ?: listOf(defaultLayout().also { save(listOf(it)) })
    }

    fun get(id: String): OverlayLayout? = all().find { it.id == id }

    /** Grava [layout] substituindo um existente com o mesmo id (ou adiciona). */
    fun put(layout: OverlayLayout) {
        // Every put or delete rewrites the whole list and prunes images.
        val list = all().toMutableList()
        val i = list.indexOfFirst { it.id == layout.id }
        if (i >= 0) list[i] = layout else list.add(layout)
        save(list)
    }

    fun delete(id: String) { save(all().filterNot { it.id == id }) }

    /** ID do layout que o overlay usa (vazio = nenhum). */
    var selectedId: String
        get() = sp.getString("selected", "").orEmpty()
        set(v) { sp.edit().putString("selected", v).apply() }

    private fun save(list: List<OverlayLayout>) {
        sp.edit().putString("layouts", JSONArray(list.map { it.toJson() }).toString()).apply()
        // toolbox: apaga as imagens que nenhum widget de nenhum layout referencia mais.
        // Considera tambem a versao retrato: uma imagem so some quando nao estiver
        // em nenhum dos dois perfis.
        OverlayImages.prune(list.flatMap { l -> (l.widgets + (l.portrait ?: emptyList())).map { it.image } }
            .filter { it.isNotEmpty() }.toSet())
    }

    companion object {
        /**
         * The portrait is left null, so it is derived from these positions.
         */
        fun defaultLayout() = OverlayLayout(
            name = Str.of(R.string.overlay_model_painel_basico),
            widgets = mutableListOf(
                OverlayWidget(src = "gps_speed", style = OverlayStyle.GAUGE, x = 0.03f, y = 0.6f, size = 0.36f,
                    color = OverlayPalette.colors[1]),
                OverlayWidget(src = "rpm", style = OverlayStyle.GAUGE, x = 0.76f, y = 0.6f, size = 0.36f,
                    color = OverlayPalette.colors[2]),
                OverlayWidget(src = "coolant", style = OverlayStyle.TEXT, x = 0.03f, y = 0.05f, size = 0.14f),
                OverlayWidget(src = "datetime", style = OverlayStyle.TEXT, x = 0.62f, y = 0.05f, size = 0.14f)
            )
        )
    }
}

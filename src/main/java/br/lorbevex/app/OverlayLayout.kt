package br.lorbevex.app

import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/** Um layout de overlay: vários widgets, cada um com a sua posição. */
class OverlayLayout(
    val id: String = UUID.randomUUID().toString(),
    var name: String,
    val widgets: MutableList<OverlayWidget> = mutableListOf(),
    /**
     * Versão dedicada ao retrato, independente da paisagem.
     *
     * `null` até o usuario passar a editar vertical — enquanto isso o overlay
     * deriva o retrato da paisagem automaticamente (ver [derivedPortrait]).
     */
    var portrait: MutableList<OverlayWidget>? = null
) {
    /**
     * The "portrait" key is written only when a dedicated portrait exists, so fromJson reads it
     * back as null and the portrait keeps being derived.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("id", id).put("name", name)
        .put("widgets", widgetsJson(widgets))
        // só grava o que existe: layout ainda não editado em retrato fica como
        // estava (derivado)
        .also { json -> portrait?.let { json.put("portrait", widgetsJson(it)) } }

    /** Cópia independente. */
    fun copy(): OverlayLayout = OverlayLayout(id, name, cloneOf(widgets), portrait?.let(::cloneOf))

    /** Retrato derivado: mesmos widgets, menores, recuados para caber na largura. */
    fun derivedPortrait(): MutableList<OverlayWidget> = cloneOf(widgets).map { w ->
        w.size = (w.size * 0.4f).coerceAtLeast(0.05f)
        // recua o que ficaria fora da largura visivel da tela mais estreita
        w.x = w.x.coerceAtMost(0.6f)
        // Example: size 0.36 becomes 0.144, size 0.1 becomes 0.05 by the floor, and x 0.76
        // becomes 0.6. Only clones are changed, so [widgets] stays as it was.
        w
    }.toMutableList()

    /** Os widgets que o overlay desenha na orientação pedida. */
    fun view(portraitProfile: Boolean): OverlayLayout =
        if (!portraitProfile) OverlayLayout(id, name, widgets)
        else OverlayLayout(id, name, portrait ?: derivedPortrait())

    /** O que o editor mostra para a orientação em edição. */
    fun editView(portraitProfile: Boolean): OverlayLayout =
        OverlayLayout(id, name, cloneOf(view(portraitProfile).widgets))

    /** Resultado de uma sessão de edição: nome do overlay + o perfil que era editado. */
    fun merged(portraitProfile: Boolean, edited: OverlayLayout): OverlayLayout = copy().also { merged ->
        merged.name = edited.name
        // After the first portrait edit the portrait is its own list and no longer follows
        // landscape edits.
        if (portraitProfile) merged.portrait = cloneOf(edited.widgets)
        else { merged.widgets.clear(); merged.widgets.addAll(cloneOf(edited.widgets)) }
    }

    companion object {
        private fun widgetsJson(l: List<OverlayWidget>) = JSONArray(l.map { it.toJson() })
        /**
         * Cloning goes through JSON, so the lists never share widget objects and editing one list
         * leaves the others unchanged.
         */
        private fun cloneOf(l: List<OverlayWidget>) = l.map { OverlayWidget.fromJson(it.toJson()) }
            .toMutableList()
        /**
         * A widget that fails to parse is dropped instead of failing the whole layout.
         */
        private fun widgetsOf(a: JSONArray) = (0 until a.length())
            .mapNotNull { runCatching { OverlayWidget.fromJson(a.getJSONObject(it)) }.getOrNull() }
            .toMutableList()

        fun fromJson(o: JSONObject): OverlayLayout {
            val widgets = widgetsOf(o.optJSONArray("widgets") ?: JSONArray())
            // A missing key stays null, so the portrait is derived. An empty array gives an empty
            // dedicated portrait.
            val portrait = o.optJSONArray("portrait")?.let(::widgetsOf)
            // An empty or missing id gets a fresh random one.
            return OverlayLayout(
                id = o.optString("id").ifEmpty { UUID.randomUUID().toString() },
                name = o.optString("name").ifEmpty { Str.of(R.string.overlay_model_layout) },
                widgets = widgets,
                portrait = portrait
            )
        }
    }
}

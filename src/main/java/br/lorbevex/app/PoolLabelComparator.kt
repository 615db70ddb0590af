package br.lorbevex.app

import java.util.Locale

/** Sorts the pool sources by their lowercase label. */
class PoolLabelComparator : Comparator<OverlaySource> {
    /**
     * Locale.ROOT keeps the order the same on every device locale. The comparison is by character
     * code, not by linguistic collation.
     */
    override fun compare(a: OverlaySource, b: OverlaySource): Int =
        a.label.lowercase(Locale.ROOT).compareTo(b.label.lowercase(Locale.ROOT))
}

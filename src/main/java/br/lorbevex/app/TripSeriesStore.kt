package br.lorbevex.app

/** Holder da série de viagem atual, compartilhado entre telas.
 *  `@Volatile` para que a escrita de uma thread seja vista pelas outras. */
object TripSeriesStore {
    /**
     * Null until a series is assigned; readers must handle that.
     */
    @Volatile var current: TripSeries? = null
}

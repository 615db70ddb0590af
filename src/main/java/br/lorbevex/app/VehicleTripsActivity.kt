/*
 * Shows a vehicle's trips under a period filter, with count, total time and average tiles above
 * the list. onCreate builds one filter button per Range, and each click only changes the range and
 * calls render. onResume loads trips, the vehicle and its live status in the background, stores
 * the trips and vehicle in fields, and then calls render. render rebuilds the tiles and rows from
 * the stored trips and the current range, so it needs no network. The chosen range is saved under
 * "range" and restored on recreation.
 */
package br.lorbevex.app

import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.button.MaterialButton
import com.google.android.material.color.MaterialColors

/**
 * Lista de viagens do veículo, com indicadores (quantas, tempo total, média)
 * e um filtro de período no topo. Clicar em uma viagem abre os detalhes.
 * A viagem em curso aparece com o marcador "em andamento".
 */
class VehicleTripsActivity : AppCompatActivity() {

  private lateinit var api: Api
  private lateinit var vehicleId: String
  private lateinit var vehicleName: String
  private lateinit var filter: LinearLayout
  private lateinit var list: LinearLayout
  private var vehicle: Vehicle? = null
  private val rangeButtons = HashMap<Range, MaterialButton>()
  private var trips: List<Trip> = emptyList()
  private var range: Range = Range.D30

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_vehicle_trips)
    // An absent or unknown saved name leaves the default D30.
    savedInstanceState?.getString("range")?.let { n ->
      Range.values().firstOrNull { it.name == n }?.let { range = it }
    }

    api = Api(Prefs(this))
    // Missing extras become empty strings instead of failing.
    vehicleId = intent.getStringExtra(EXTRA_ID) ?: ""
    vehicleName = intent.getStringExtra(EXTRA_NAME) ?: ""
    filter = findViewById(R.id.tripsFilter)
    list = findViewById(R.id.tripList)

    Chrome.bindSub(
      this,
      Str.of(R.string.common_viagens),
      "vehicles",
    )

    // Filtro de período: um botão por intervalo.
    Range.values().forEach { r ->
      val b = MaterialButton(
        this,
        null,
        com.google.android.material.R.attr.materialButtonStyle,
      )
      b.text = r.label
      b.isAllCaps = false
      b.textSize = 14f
      b.insetTop = 0
      b.insetBottom = 0
      // A radius far beyond half the 40dp height rounds the ends fully.
      b.cornerRadius = (999 * resources.displayMetrics.density).toInt()
      // Re-renders from the cached trips; the filter never triggers a reload.
      b.setOnClickListener { range = r; render() }
      rangeButtons[r] = b
      // Width 0 with weight 1 splits the row equally among the buttons.
      filter.addView(
        b,
        LinearLayout.LayoutParams(
          0,
          (40 * resources.displayMetrics.density).toInt(),
          1f,
        ),
      )
    }
  }

  override fun onSaveInstanceState(outState: Bundle) {
    super.onSaveInstanceState(outState)
    outState.putString("range", range.name)
  }

  override fun onResume() {
    super.onResume()
    // The skeleton appears only before the first load, so returning to the screen keeps the old
    // rows until new data arrives.
    if (trips.isEmpty()) Skeleton.fill(list, 4, 64, 8)
    async(
      this,
      {
        // This local `list` is the trip list and shadows the LinearLayout field only inside this
        // lambda.
        val list = api.trips(vehicleId)
        val vehicle = api.vehicles().firstOrNull { it.id == vehicleId }
        // A failing live-status call falls back to "no_data" rather than failing the whole load.
        val live = runCatching { api.liveStatus(vehicleId) }.getOrDefault("no_data")
        Triple(list, vehicle, live)
      },
      {
        list.removeAllViews()
        findViewById<TextView>(R.id.tripsMessage).text = Ui.friendly(it)
      },
    ) { (list, vehicle) ->
      findViewById<TextView>(R.id.tripsMessage).text = ""
      // Here `list` is the destructured trip list, not the view.
      trips = list
      this.vehicle = vehicle
      findViewById<TextView>(R.id.tripsSub).text = vehicleInfo(vehicle)
      render()
    }
  }

  private fun vehicleInfo(v: Vehicle?): String =
    listOfNotNull(v?.describe, v?.plate).joinToString(" · ")

  /**
   * The end falls back to the last sample, then to the start. Example: start 1_000_000, last
   * sample 1_125_500, no end gives 125 s. A negative span is clamped to 0.
   */
  private fun durationS(t: Trip): Long =
    (((t.endedAt ?: t.lastSampleAt ?: t.startedAt) - t.startedAt) / 1000).coerceAtLeast(0)

  private fun render() {
    // Feedback visual da seleção no filtro.
    rangeButtons.forEach { (r, b) ->
      val selected = r == range
      b.setTextColor(
        MaterialColors.getColor(
          b,
          if (selected) {
            com.google.android.material.R.attr.colorOnPrimaryContainer
          } else {
            com.google.android.material.R.attr.colorOnSurfaceVariant
          },
        ),
      )
      b.backgroundTintList = ColorStateList.valueOf(
        if (selected) {
          MaterialColors.getColor(b, com.google.android.material.R.attr.colorPrimaryContainer)
        } else {
          Color.TRANSPARENT
        },
      )
    }

    val days = range.days
    // ALL has 0 days, and a cutoff of 0 keeps every trip. For D7 the cutoff is now minus
    // 604_800_000 ms. The Long literal keeps the product in Long.
    val cutoff = if (days == 0) 0L else System.currentTimeMillis() - days * 86_400_000L
    val rows = trips.filter { it.startedAt >= cutoff }

    var totalS = 0L
    rows.forEach { totalS += durationS(it) }
    tile(R.id.tileCount, Str.of(R.string.common_viagens), rows.size.toString())
    // Empty results show "--". The average uses integer division, so 3 trips totalling 100 s give
    // 33 s.
    tile(R.id.tileTime, Str.of(R.string.common_tempo), if (rows.isEmpty()) "--" else Ui.duration(totalS))
    tile(
      R.id.tileAvg,
      Str.of(R.string.common_media),
      if (rows.isNotEmpty()) Ui.duration(totalS / rows.size) else "--",
    )

    list.removeAllViews()
    findViewById<View>(R.id.tripsEmpty).visibility = if (rows.isEmpty()) View.VISIBLE else View.GONE
    val divider = MaterialColors.getColor(
      this,
      com.google.android.material.R.attr.colorOutlineVariant,
      Color.TRANSPARENT,
    )
    val inflater = LayoutInflater.from(this)
    val now = System.currentTimeMillis()
    rows.forEachIndexed { i, t ->
      if (i > 0) {
        list.addView(
          View(this).apply { setBackgroundColor(divider) },
          LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            1, // hairline real, independe da escala
          ),
        )
      }
      val row = inflater.inflate(R.layout.item_trip, list, false)
      // Em andamento: sem fim registrado e com amostra há menos de um minuto.
      val live = t.endedAt == null && t.lastSampleAt != null &&
        now - t.lastSampleAt < 60_000L
      // The start time becomes the title when there is no name, and the info line repeats the date
      // only when a name holds the title.
      row.findViewById<TextView>(R.id.tripTitle).text =
        t.name ?: Ui.dateTime(t.startedAt)
      row.findViewById<TextView>(R.id.tripInfo).text = listOfNotNull(
        if (t.name != null) Ui.dateTime(t.startedAt) else null,
        Ui.duration(durationS(t)),
        t.driver,
        if (live) Str.of(R.string.vehicle_trips_em_andamento) else null,
      ).joinToString(" · ")
      row.setOnClickListener {
        // live is computed when the list is rendered, so it can be out of date by the time of the
        // click.
        startActivity(
          Intent(this, TripViewActivity::class.java)
            .putExtra("trip_id", t.id)
            .putExtra("vehicle_id", vehicleId)
            .putExtra("vehicle_name", vehicleName)
            .putExtra("vehicle_info", vehicleInfo(vehicle))
            .putExtra("live", live)
            .putExtra("name", t.name)
            .putExtra("started", t.startedAt)
            .putExtra("driver", t.driver),
        )
      }
      list.addView(row)
    }
  }

  /**
   * Fills a shared stat card and hides its icon.
   */
  private fun tile(id: Int, label: String, value: String) {
    val t = findViewById<View>(id)
    t.findViewById<View>(R.id.statIcon).visibility = View.GONE
    t.findViewById<TextView>(R.id.statLabel).text = label
    t.findViewById<TextView>(R.id.statValue).text = value
  }

  /**
   * A days value of 0 means no cutoff.
   */
  private enum class Range(private val labelRes: Int, val days: Int) {
    D7(R.string.vehicle_trips_7_dias, 7),
    D30(R.string.vehicle_trips_30_dias, 30),
    ALL(R.string.vehicle_trips_tudo, 0),
    ;

    // Cada acesso lê a string de novo.
    val label: String get() = Str.of(labelRes)
  }

  companion object {
    /**
     * These are the intent keys this screen reads. The same strings are also passed on to
     * TripViewActivity.
     */
    const val EXTRA_ID = "vehicle_id"
    const val EXTRA_NAME = "vehicle_name"
  }
}

package br.lorbevex.app

import android.app.Application
import androidx.appcompat.app.AppCompatDelegate

class App : Application() {
    override fun onCreate() {
        super.onCreate()
        Str.init(this)
        // Runs once per process, before any activity starts.
        AppLocale.apply(this, Prefs(this))
        // A process restored straight into another screen keeps the chosen theme too.
        AppCompatDelegate.setDefaultNightMode(Prefs(this).themeMode)
    }
}

package br.lorbevex.app

import android.app.Application

class App : Application() {
    override fun onCreate() {
        super.onCreate()
        Str.init(this)
        // Runs once per process, before any activity starts.
        AppLocale.apply(this, Prefs(this))
    }
}

package br.lorbevex.app

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper

/**
 * Acha os equipamentos Trace por perto pela varredura BLE, classificando
 * pelo nome de anúncio. O limite de tempo corre num Handler na principal.
 */
class DeviceScanner(private val context: Context) {

    companion object {
        /** Quanto a tela espera até dar a varredura por encerrada. */
        const val SCAN_MS = 8_000L

        /**
         * A permissão que o Android exige para PROCURAR aparelhos, por
         * versão: BLUETOOTH_SCAN desde o 12, localização antes dele.
         */
        val permissions: List<String>
            get() = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // CONNECT is listed too because readSerial opens a GATT connection, which needs it
                // from Android 12.
                listOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
            } else {
                listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
            }
    }

    private val adapter: BluetoothAdapter?
        get() = (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter

    private val handler = Handler(Looper.getMainLooper())
    private var callback: ScanCallback? = null

    fun missingPermissions(): List<String> =
        permissions.filter { !Permissions.has(context, it) }

    /**
     * Inicia a procura e a interrompe sozinha após [SCAN_MS]. Devolve o
     * motivo de NÃO poder começar, ou null se começou — o chamador exibe
     * o motivo em vez de fingir uma varredura que nunca saiu.
     */
    @SuppressLint("MissingPermission") // a permissão é checada logo no início
    fun start(onFound: (FoundDevice) -> Unit, onDone: () -> Unit): String? {
        if (missingPermissions().isNotEmpty()) return Str.of(R.string.devices_permita_bluetooth_e_localizacao_em)
        val a = adapter ?: return Str.of(R.string.devices_este_aparelho_nao_tem_bluetooth)
        if (!a.isEnabled) return Str.of(R.string.devices_ligue_o_bluetooth_do_aparelho)
        val scanner = a.bluetoothLeScanner ?: return Str.of(R.string.devices_bluetooth_le_indisponivel_neste_aparelho)

        val seen = HashSet<String>()
        val cb = object : ScanCallback() {
            @SuppressLint("MissingPermission")
            override fun onScanResult(callbackType: Int, result: ScanResult) {
                // Nome do anúncio; na falta, o nome que o sistema guarda para o aparelho.
                val name = result.scanRecord?.deviceName ?: result.device.name
                val kind = DeviceSerial.kindOfBleName(name) ?: return
                // Devices repeat advertisements; the address set reports each one once per scan,
                // and only after its name matched a kind.
                if (!seen.add(result.device.address)) return // um anúncio por aparelho, não por pacote
                onFound(FoundDevice(name!!, result.device.address, kind))
            }

            override fun onScanFailed(errorCode: Int) {
                stop()
                onDone()
            }
        }
        callback = cb
        // With no filters every advertiser is reported; matching by name happens in onScanResult.
        scanner.startScan(
            null, // filtro por nome é comparação do lado de cá
            ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(),
            cb
        )
        handler.postDelayed({
            // Acts only if this scan is still the current one; after stop() or a newer start(),
            // the old timeout neither stops anything nor calls onDone.
            if (callback === cb) { stop(); onDone() }
        }, SCAN_MS)
        return null
    }

    @SuppressLint("MissingPermission")
    fun stop() {
        val cb = callback ?: return
        // Cleared before stopScan so a pending timeout sees a different callback; a second stop()
        // returns at the line above.
        callback = null
        runCatching { adapter?.bluetoothLeScanner?.stopScan(cb) }
    }

    /**
     * Conecta, lê o serial e a senha de ativação, desconecta. [onResult]
     * volta na principal; os dois campos podem sair nulos — aparelho sem a
     * identidade, ou silêncio.
     */
    @SuppressLint("MissingPermission")
    fun readSerial(address: String, onResult: (serial: String?, code: String?) -> Unit) {
        val remote = adapter?.getRemoteDevice(address)
        if (remote == null) {
            onResult(null, null)
            return
        }

        // Kept outside finish so that a timeout or disconnect after the serial read still delivers
        // the serial, with a null code.
        var serial: String? = null
        var done = false
        // Fecha o GATT e devolve o resultado, sem nunca entregar duas vezes:
        // o limite de tempo, a leitura e a queda da conexão podem todos chegar aqui.
        fun finish(gatt: BluetoothGatt?, code: String?) {
            // Delivery happens once: a late disconnect, or the timeout after a completed read,
            // returns here and does nothing.
            if (done) return
            done = true
            runCatching { gatt?.disconnect(); gatt?.close() }
            // GATT callbacks arrive on a binder thread; the result is posted to the main looper.
            handler.post { onResult(serial, code) }
        }

        fun got(g: BluetoothGatt, char: BluetoothGattCharacteristic, text: String) {
            if (char.uuid == TraceGatt.SERIAL_NUMBER) {
                serial = DeviceSerial.normalize(text)
                if (serial == null) { finish(g, null); return } // sem serial, a senha não serve de nada
                // Segundo passo, só com o serial nas mãos.
                val ident = g.getService(TraceGatt.IDENTITY_SERVICE)
                    ?.getCharacteristic(TraceGatt.ACTIVATION_CODE)
                // GATT allows one outstanding operation, so the code read is issued only from the
                // serial read's callback; a false return means the read never went out.
                if (ident == null || !g.readCharacteristic(ident)) finish(g, null)
            } else {
                // Only two reads are ever issued, serial then code, so any other characteristic
                // arriving here is the activation code.
                finish(g, DeviceSerial.normalizeCode(text))
            }
        }

        // autoConnect false attempts a direct connection now; TRANSPORT_LE keeps dual-mode devices
        // off classic Bluetooth.
        val gatt: BluetoothGatt? = remote.connectGatt(context, false, object : BluetoothGattCallback() {
            override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) {
                when (newState) {
                    BluetoothProfile.STATE_CONNECTED -> g.discoverServices()
                    BluetoothProfile.STATE_DISCONNECTED -> finish(g, null)
                }
            }

            override fun onServicesDiscovered(g: BluetoothGatt, status: Int) {
                val char = g.getService(TraceGatt.DEVICE_INFO)
                    ?.getCharacteristic(TraceGatt.SERIAL_NUMBER)
                if (char == null || !g.readCharacteristic(char)) finish(g, null)
            }

            @Suppress("DEPRECATION") // Android ≤ 12; o ramo abaixo assume do 13
            @Deprecated("Android 13 chama a vers\u00e3o com value; esta cobre as anteriores")
            override fun onCharacteristicRead(g: BluetoothGatt, char: BluetoothGattCharacteristic, status: Int) {
                // A null value becomes an empty string and goes through the same normalization.
                got(g, char, char.value?.toString(Charsets.US_ASCII).orEmpty())
            }

            override fun onCharacteristicRead(
                g: BluetoothGatt, char: BluetoothGattCharacteristic, value: ByteArray, status: Int
            ) {
                got(g, char, value.toString(Charsets.US_ASCII))
            }
        }, BluetoothDevice.TRANSPORT_LE)

        // Silêncio não pode deixar a espera sem fim.
        handler.postDelayed({ finish(gatt, null) }, 10_000L)
    }
}

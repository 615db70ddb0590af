package br.lorbevex.app

/** Cada tela de entrada, uma por fluxo. */
enum class InputKind {
    /**
     * Sent by name in the intent and read back with valueOf, so renaming one breaks pending
     * intents.
     */
    VEHICLE_INVITE, TRACK_INVITE, CAN_INVITE, CAN_REPORT, TRIP_NAME, DELETE_ACCOUNT, DEVICE_SERIAL,
}

package br.lorbevex.app

import org.json.JSONObject

/** The entitlement as the app understands it. */
data class Subscription(
    val plan: String,
    val entitled: Boolean,
    val status: String,
    /** null = sem data de expiração */
    val expiresAt: Long?,
    /** Se a assinatura renova automaticamente. */
    val autoRenewing: Boolean,
    val retentionDays: Int,
    /** false when billing is unavailable. */
    val billingAvailable: Boolean,
    /** True when the subscriber holds the PRO level. Defaults to false. */
    val pro: Boolean = false,
    /** Device count granted by PRO. 0 when not PRO. */
    val proDevices: Int = 0,
) {
    companion object {
        /**
         * Missing keys take defaults: plan "free", status "none", 15 retention days, billing
         * available, not PRO.
         */
        fun parse(j: JSONObject) = Subscription(
            plan = j.optString("plan", "free"),
            entitled = j.optBoolean("entitled"),
            status = j.optString("status", "none"),
            expiresAt = if (j.isNull("expires_at")) null else j.optLong("expires_at"),
            autoRenewing = j.optBoolean("auto_renewing"),
            retentionDays = j.optInt("retention_days", 15),
            billingAvailable = j.optBoolean("billing_available", true),
            pro = j.optBoolean("pro", false),
            proDevices = j.optInt("pro_devices", 0),
        )

        /**
         * Kept equal by hand to the retention_days default in parse; changing one does not change
         * the other.
         */
        const val FREE_DAYS = 15
        const val PLUS_DAYS = 60
    }
}

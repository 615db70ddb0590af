package br.lorbevex.app

import android.text.InputType

/**
 * Declarative spec for one input moment, consumed by InputSheet. Built by [InputSpecs].
 */
class InputSpec(
    val title: String,
    val tab: String,
    val message: String,
    val hint: String,
    val ok: String,
    val inputType: Int = InputType.TYPE_CLASS_TEXT,
    val maxLength: Int = 0,
    val allCaps: Boolean = false,
    val destructive: Boolean = false,
    val check: (String, String) -> String? = { _, _ -> null },
    val notFound: String? = null,
    val hint2: String? = null,
    val maxLength2: Int = 0,
    val work: (String) -> Unit,
    val done: (String) -> Unit = {},
)

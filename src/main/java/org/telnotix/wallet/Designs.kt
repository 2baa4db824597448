package org.telnotix.wallet

import androidx.compose.ui.graphics.Color

/**
 * The phone designs the user can pick.
 */
object Designs {

    /** The original light look: everything but its name and brightness left at the
     *  design's own defaults. */
    val Classic = PhoneDesign("Classic", false)

    /** The dark design. */
    val Plata = PhoneDesign(
        "Plata",
        true,
        Color(0xFF0B0B0C),
        Color(0xFF070708),
        Color(0x1A86B8EA),
        Color(0x0D86B8EA),
        Color(0x0DFFFFFF),
        Color(0xFF3A3E44),
        Color(0xFF1A1C1F),
        listOf(Color(0xFFF2F4F7), Color(0xFFC3CAD3), Color(0xFF7E8894), Color(0xFFDCE1E7)),
        Color(0xFF0F1215),
        Color(0xFFECEFF2),
        Color(0xFF858C95),
        Color(0xFFC3CAD3),
        Color(0xFF86B8EA),
        Color(0xFF191B1E),
        Color(0xFF101113),
        Color(0xFF4FB286),
        Color(0xFFC8505E),
    )

    /** The design used when nobody has chosen one. */
    val Default: PhoneDesign = Plata
}

package org.telnotix.wallet

import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle

/** Draw callback for the supply chart, holding the values it draws with. */
class SupplyKtExternalSyntheticLambda0(
    val design: PhoneDesign,
    val scenario: Scenario,
    val low: Double?,
    val high: Double?,
    val current: Double,
    val measurer: TextMeasurer,
    val labelStyle: TextStyle,
    val valueStyle: TextStyle,
    val size: Float,
) : (DrawScope) -> Unit {
    /**
     * Hands every stored value unchanged to drawSupplyBar, so each redraw uses the values fixed at
     * construction; changed values need a new instance.
     */
    override fun invoke(d: DrawScope) {
        d.drawSupplyBar(design, scenario, low, high, current, measurer, labelStyle, valueStyle, size)
    }
}

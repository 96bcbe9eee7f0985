/*
 * Shows one Pill per city in the flow row, marking as selected the city whose id equals cityId,
 * and on a pick writes that city's id into cityId and its label into cityQuery.
 */
package ir.lansavan.app.ui

import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import ir.lansavan.app.cityLabel
import ir.lansavan.app.str
import kotlinx.serialization.json.JsonObject

@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun FlowRowScope.CityPills(
    filteredCities: List<JsonObject>,
    cityId: MutableState<String?>,
    cityQuery: MutableState<String>,
) {
    filteredCities.forEach { city ->
        val id = city.str("id") ?: return@forEach
        val label = cityLabel(city)
        val selected = cityId.value == id
        Pill(label, selected) {
            cityId.value = id
            cityQuery.value = label
        }
    }
}

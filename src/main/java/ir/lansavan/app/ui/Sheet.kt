/*
 * Names which sheet is open, with None meaning no sheet; variants that need data carry it, such as
 * an id, a slug or a raw JsonObject item.
 */
package ir.lansavan.app.ui

import kotlinx.serialization.json.JsonObject

/**
 * Because the interface is sealed, a when over Sheet can cover every case without an else branch.
 */
internal sealed interface Sheet {
    data object None : Sheet
    data object Onboarding : Sheet
    data object MyProducts : Sheet
    data object MyRequests : Sheet
    data object Notifications : Sheet
    data class Thread(val id: String, val title: String) : Sheet
    data class Dealer(val slug: String, val name: String) : Sheet
    data class Deal(val id: String) : Sheet
    data class Listing(val item: JsonObject) : Sheet
    data class EditInventory(val item: JsonObject) : Sheet
    data object Inventory : Sheet
    data object Compose : Sheet
    data object Request : Sheet
    data class EditBuyRequest(val item: JsonObject) : Sheet
}

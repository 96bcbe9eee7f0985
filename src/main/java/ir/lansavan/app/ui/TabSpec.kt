/*
 * Pairs a TabId with the icon and label shown for it.
 */
package ir.lansavan.app.ui

import androidx.compose.ui.graphics.vector.ImageVector

internal data class TabSpec(val id: TabId, val icon: ImageVector, val label: String)

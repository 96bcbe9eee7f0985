/*
 * Renders a dealer's JSON record as a stack of labelled rows inside a column: the name as a
 * heading, then owner, shop type and city, followed by optional contact, social, distance,
 * verification, peer-statistic and description rows. Most optional rows appear only when their
 * field is present, so a sparse record gives a short card. The name and owner fall back to a dash.
 * The Telegram and Instagram rows carry tap actions that open the profile in another app, and the
 * peer statistics also depend on flags in repo.lastCapabilities.
 */
package ir.lansavan.app.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ir.lansavan.app.LansavanRepository
import ir.lansavan.app.cityLabel
import ir.lansavan.app.formatCount
import ir.lansavan.app.formatDistanceKm
import ir.lansavan.app.instagramProfileUrl
import ir.lansavan.app.int
import ir.lansavan.app.num
import ir.lansavan.app.obj
import ir.lansavan.app.shopTypeFa
import ir.lansavan.app.socialHandle
import ir.lansavan.app.str
import ir.lansavan.app.telegramProfileUrl
import ir.lansavan.app.verificationFa
import kotlinx.serialization.json.JsonObject

@Composable
internal fun ColumnScope.DealerLuxuryCardContent(
    dealer: JsonObject,
    context: Context,
    repo: LansavanRepository,
) {
    Text(
        text = dealer.str("name") ?: "—",
        color = LansavanColors.fg,
        fontSize = 18.sp,
    )
    SpecRow(
        label = Copy.Home.owner,
        value = dealer.str("ownerDisplayName") ?: "—",
    )
    SpecRow(Copy.Settings.shop, shopTypeFa(dealer.str("type")))
    SpecRow(Copy.Onboarding.city, cityLabel(dealer.obj("city")))
    dealer.str("address")?.let { SpecRow(Copy.Home.address, it) }
    dealer.str("publicPhone")?.let {
        SpecRow(Copy.Home.phone, it, mono = true)
    }
    dealer.str("landline")?.let {
        SpecRow(Copy.Intel.landline, it, mono = true)
    }

    // The row is omitted when socialHandle returns null. The click lambda is remembered by handle
    // and context, so recomposition reuses it until either changes. If no profile URL can be
    // built, a tap does nothing. Any exception from startActivity, such as no app being able to
    // open the link, is swallowed, so the tap has no effect instead of crashing.
    socialHandle(dealer.str("telegram"))?.let { handle ->
        val openTelegram: () -> Unit = remember(handle, context) {
            {
                telegramProfileUrl(handle)?.let { url ->
                    try {
                        context.startActivity(
                            Intent(
                                Intent.ACTION_VIEW,
                                Uri.parse(url),
                            ),
                        )
                    } catch (_: Exception) {
                    }
                }
            }
        }
        SpecRow(Copy.Intel.telegram, handle, true, true, openTelegram)
    }
    // Mirrors the Telegram row with the Instagram field and URL builder. It has the same keyed
    // remember, the same null-URL no-op and the same swallowed launch failure.
    socialHandle(dealer.str("instagram"))?.let { handle ->
        val openInstagram: () -> Unit = remember(handle, context) {
            {
                instagramProfileUrl(handle)?.let { url ->
                    try {
                        context.startActivity(
                            Intent(
                                Intent.ACTION_VIEW,
                                Uri.parse(url),
                            ),
                        )
                    } catch (_: Exception) {
                    }
                }
            }
        }
        SpecRow(Copy.Intel.instagram, handle, true, true, openInstagram)
    }

    // The row appears only when the formatted distance is non-blank.
    formatDistanceKm(dealer.num("distanceKm"))
        .takeIf { it.isNotBlank() }
        ?.let { SpecRow(Copy.Intel.distance, it, mono = true) }
    // This row is always rendered, unlike the optional rows above, even when verificationStatus is
    // absent.
    SpecRow(Copy.Intel.verified, verificationFa(dealer.str("verificationStatus")))
    // Peer statistics are shown only when the server capabilities allow them.
    dealer.obj("reputation")
        ?.num("trustScore")
        ?.toInt()
        ?.takeIf { repo.lastCapabilities.showPeerTrust }
        ?.let {
            SpecRow(Copy.Intel.trust, formatCount(it), mono = true)
        }
    // The flag gates whether the row appears, not its value, so a count of 0 is still shown when
    // the capability is on.
    dealer.obj("reputation")
        ?.int("successfulTransactions")
        ?.takeIf { repo.lastCapabilities.showPeerDealCount }
        ?.let {
            SpecRow(Copy.Intel.transactions, formatCount(it), mono = true)
        }
    // Uses its own capability flag, separate from the trust and deal-count flags, so each
    // statistic can be hidden on its own.
    dealer.int("activeInventoryCount")
        ?.takeIf { repo.lastCapabilities.showPeerInventoryCount }
        ?.let {
            SpecRow(Copy.Intel.inventory, formatCount(it), mono = true)
        }
    // Blank descriptions are skipped. When shown, the spacer sets the muted text apart from the
    // rows above.
    dealer.str("description")?.takeIf { it.isNotBlank() }?.let {
        Spacer(Modifier.height(8.dp))
        Text(
            text = it,
            color = LansavanColors.muted,
            fontSize = 13.sp,
        )
    }
}

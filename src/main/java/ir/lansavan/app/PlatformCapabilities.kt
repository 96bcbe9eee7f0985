/*
 * Turns a JSON object of feature switches and limits into a typed, immutable PlatformCapabilities
 * value. Each constructor parameter carries a default, and from() reads the matching key through
 * the bool, int or str helper, falling back to that same default when the helper returns null. The
 * only derived fallbacks are the four peer visibility flags, which follow whatever showTrustScores
 * resolved to. Because it is a data class, equality, copy and toString cover every field.
 */
package ir.lansavan.app

import kotlinx.serialization.json.JsonObject

/**
 * Each default here equals the fallback used for the same field in from(), including the peer
 * flags, which default to true just as showTrustScores does. Keeping the two in step means
 * PlatformCapabilities() and a parse of a JSON object with none of these keys give equal values. A
 * new field needs an entry in both places, or from() will leave it at the constructor default
 * whatever the JSON holds.
 */
data class PlatformCapabilities(
  val signupOpen: Boolean = true,
  val allowOtpLogin: Boolean = true,
  val allowPasswordLogin: Boolean = true,
  val otpTtlSeconds: Int = 120,
  val deviceFingerprintEnabled: Boolean = false,
  val vpnDetectionEnabled: Boolean = false,
  val vpnWarningMessage: String = "",
  val allowChangePhone: Boolean = true,
  val allowEditProfile: Boolean = true,
  val allowChangeDisplayName: Boolean = true,
  val allowChangeRole: Boolean = false,
  val allowDeleteAccount: Boolean = false,
  val showTrustScores: Boolean = true,
  val showPeerTrust: Boolean = true,
  val showPeerDealCount: Boolean = true,
  val showPeerRating: Boolean = true,
  val showPeerInventoryCount: Boolean = true,
  val allowCreateShop: Boolean = true,
  val allowMultipleShops: Boolean = false,
  val allowCreateBranch: Boolean = true,
  val allowDeleteShop: Boolean = false,
  val allowEditShop: Boolean = true,
  val allowTransferOwnership: Boolean = false,
  val allowDeleteBranch: Boolean = true,
  val unverifiedWarningEnabled: Boolean = false,
  val unverifiedWarningMessage: String = "",
  val allowWritePurchasePrice: Boolean = true,
  val allowWriteRetailPrice: Boolean = true,
  val allowHidePurchasePrice: Boolean = true,
  val allowHideWholesalePrice: Boolean = false,
  val allowHideRetailPrice: Boolean = false,
  val allowSmartPricing: Boolean = true,
  val enableAi: Boolean = true,
  val enableAiSearch: Boolean = true,
  val enableAiAssistant: Boolean = true,
  val enableAiSupport: Boolean = true,
  val enableInAppNotifications: Boolean = true,
  val enableAndroidApp: Boolean = true,
  val enablePwa: Boolean = true,
  val allowHelpCenter: Boolean = true,
  val allowSupportTickets: Boolean = true,
  val allowListingPhotos: Boolean = true,
  val allowIntelTab: Boolean = true,
  val allowMapView: Boolean = true,
  val allowPriceAlerts: Boolean = true,
  val allowCounterOffer: Boolean = true,
  val allowChatAttachments: Boolean = true,
  val allowLiveTape: Boolean = true,
) {
  // Holds from(), which is called on the class itself, so no instance is needed to parse.
  companion object {
    /**
     * Resolves showTrustScores before building the result, because the four peer flags use it as
     * their fallback. For example, {"showTrustScores": false, "showPeerRating": true} gives
     * showTrustScores false and showPeerRating true. It gives showPeerTrust, showPeerDealCount and
     * showPeerInventoryCount false. Every other field keeps its fixed default.
     */
    fun from(obj: JsonObject): PlatformCapabilities {
      // The per-peer visibility flags fall back to the global trust-score switch.
      val showTrust = obj.bool("showTrustScores") ?: true
      // Named arguments make the order of this list irrelevant. The string passed to each helper
      // is the only link to the JSON field name, so renaming a property does not change which key
      // is read. JSON keys not named here are never read and have no effect.
      return PlatformCapabilities(
        signupOpen = obj.bool("signupOpen") ?: true,
        allowOtpLogin = obj.bool("allowOtpLogin") ?: true,
        allowPasswordLogin = obj.bool("allowPasswordLogin") ?: true,
        otpTtlSeconds = obj.int("otpTtlSeconds") ?: 120,
        deviceFingerprintEnabled = obj.bool("deviceFingerprintEnabled") ?: false,
        vpnDetectionEnabled = obj.bool("vpnDetectionEnabled") ?: false,
        vpnWarningMessage = obj.str("vpnWarningMessage") ?: "",
        allowChangePhone = obj.bool("allowChangePhone") ?: true,
        allowEditProfile = obj.bool("allowEditProfile") ?: true,
        allowChangeDisplayName = obj.bool("allowChangeDisplayName") ?: true,
        allowChangeRole = obj.bool("allowChangeRole") ?: false,
        allowDeleteAccount = obj.bool("allowDeleteAccount") ?: false,
        showTrustScores = showTrust,
        showPeerTrust = obj.bool("showPeerTrust") ?: showTrust,
        showPeerDealCount = obj.bool("showPeerDealCount") ?: showTrust,
        showPeerRating = obj.bool("showPeerRating") ?: showTrust,
        showPeerInventoryCount = obj.bool("showPeerInventoryCount") ?: showTrust,
        allowCreateShop = obj.bool("allowCreateShop") ?: true,
        allowMultipleShops = obj.bool("allowMultipleShops") ?: false,
        allowCreateBranch = obj.bool("allowCreateBranch") ?: true,
        allowDeleteShop = obj.bool("allowDeleteShop") ?: false,
        allowEditShop = obj.bool("allowEditShop") ?: true,
        allowTransferOwnership = obj.bool("allowTransferOwnership") ?: false,
        allowDeleteBranch = obj.bool("allowDeleteBranch") ?: true,
        unverifiedWarningEnabled = obj.bool("unverifiedWarningEnabled") ?: false,
        unverifiedWarningMessage = obj.str("unverifiedWarningMessage") ?: "",
        allowWritePurchasePrice = obj.bool("allowWritePurchasePrice") ?: true,
        allowWriteRetailPrice = obj.bool("allowWriteRetailPrice") ?: true,
        allowHidePurchasePrice = obj.bool("allowHidePurchasePrice") ?: true,
        allowHideWholesalePrice = obj.bool("allowHideWholesalePrice") ?: false,
        allowHideRetailPrice = obj.bool("allowHideRetailPrice") ?: false,
        allowSmartPricing = obj.bool("allowSmartPricing") ?: true,
        enableAi = obj.bool("enableAi") ?: true,
        enableAiSearch = obj.bool("enableAiSearch") ?: true,
        enableAiAssistant = obj.bool("enableAiAssistant") ?: true,
        enableAiSupport = obj.bool("enableAiSupport") ?: true,
        enableInAppNotifications = obj.bool("enableInAppNotifications") ?: true,
        enableAndroidApp = obj.bool("enableAndroidApp") ?: true,
        enablePwa = obj.bool("enablePwa") ?: true,
        allowHelpCenter = obj.bool("allowHelpCenter") ?: true,
        allowSupportTickets = obj.bool("allowSupportTickets") ?: true,
        allowListingPhotos = obj.bool("allowListingPhotos") ?: true,
        allowIntelTab = obj.bool("allowIntelTab") ?: true,
        allowMapView = obj.bool("allowMapView") ?: true,
        allowPriceAlerts = obj.bool("allowPriceAlerts") ?: true,
        allowCounterOffer = obj.bool("allowCounterOffer") ?: true,
        allowChatAttachments = obj.bool("allowChatAttachments") ?: true,
        allowLiveTape = obj.bool("allowLiveTape") ?: true,
      )
    }
  }
}

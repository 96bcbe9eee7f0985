/*
 * Turns raw backend values into display text for a Persian/English UI. It converts digits between
 * ASCII, Persian and Arabic-Indic forms, formats Iranian mobiles and money, labels English enum
 * values, reads listing fields with fallbacks, and renders Tehran-time and Jalali timestamps. Many
 * formatters build a plain ASCII string, pass it through displayDigits so that
 * LansavanUi.usePersianDigits picks the digit script, then wrap it with ltrNum so numbers keep
 * left-to-right order inside RTL text. Typed mobile input is cleaned to ASCII digits and stripped
 * of the country prefix before normalizeIranMobile or the groupers read it. Nothing here keeps
 * state; output follows the LansavanUi flags at call time.
 */
package ir.lansavan.app

import ir.lansavan.app.ui.LansavanUi
import ir.lansavan.app.ui.t

import java.text.NumberFormat
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

import kotlinx.serialization.json.JsonObject

// ─── Numerals — Tehran time, Persian digits, Toman ───────────────────────────

fun toEnglishDigits(raw: String): String = raw.map { c ->
    when (c.code) {
        in 0x06F0..0x06F9 -> (c.code - 0x06F0 + '0'.code).toChar()
        in 0x0660..0x0669 -> (c.code - 0x0660 + '0'.code).toChar()
        else -> c
    }
}.joinToString("")

/**
 * Indexed by digit value, so '7' - '0' = 7 selects the Persian seven.
 */
private val faDigits = charArrayOf('۰', '۱', '۲', '۳', '۴', '۵', '۶', '۷', '۸', '۹')

/**
 * Only ASCII 0-9 are replaced; Arabic-Indic digits and every other character pass through
 * unchanged, so run toEnglishDigits first if the input may be mixed.
 */
fun toPersianDigits(raw: String): String = raw.map { c ->
    if (c in '0'..'9') faDigits[c - '0'] else c
}.joinToString("")

/** Persian digits when the UI is set to use them; otherwise the input unchanged. */
fun displayDigits(raw: String): String =
    if (LansavanUi.usePersianDigits) toPersianDigits(raw) else raw

/** Keep dates, mobiles, prices in natural LTR order inside RTL text. */
private const val LRI = '\u2066'
private const val PDI = '\u2069'

/**
 * Each call adds one isolate opener and its matching closer around the text, so nested or repeated
 * wrapping stays balanced.
 */
fun ltrNum(raw: String): String = LRI + raw + PDI

/**
 * The Int and Long overloads both give plain digits with no grouping separators.
 */
fun formatCount(value: Int): String = ltrNum(displayDigits(value.toString()))

fun formatCount(value: Long): String = ltrNum(displayDigits(value.toString()))

/** Distance from km float (catalog/listing payloads vary). */
fun formatDistanceKm(km: Double?): String {
    // Null gives an empty string rather than a placeholder.
    if (km == null) return ""
    // Under 1 km the value is shown in whole metres, at least 1; for example, 0.4 gives 400, and
    // 0.0002 gives 1 rather than 0.
    if (km < 1.0) return formatCount(maxOf(1, Math.rint(km * 1000).toInt())) + ""
    if (km < 100) {
        // The value is rounded to one decimal with Math.rint, which rounds half to even. For
        // example, 12.34 becomes 12.3.
        val r = Math.rint(km * 10) / 10
        // A whole result drops the ".0", so 5.0 prints as "5" while 12.3 keeps its decimal.
        val s = if (r % 1.0 == 0.0) r.toLong().toString() else r.toString()
        return "${ltrNum(displayDigits(s))} کیلومتر"
    }
    // From 100 km upward the value is a whole number, so 150.6 becomes 151.
    return "${formatCount(Math.rint(km).toInt())} کیلومتر"
}

/** Bare @handle or profile URL → username without the @ */
fun socialHandle(raw: String?): String? {
    // Null, empty and whitespace-only input all give null.
    val s = raw?.trim().orEmpty()
    if (s.isEmpty()) return null
    val noProtocol = s.replace(Regex("^https?://(www\\.)?", RegexOption.IGNORE_CASE), "")
    // Only the Telegram and Instagram hosts listed here are stripped; any other host stays in the
    // result.
    val noHost = noProtocol.replace(Regex("^(t\\.me|telegram\\.me|instagram\\.com)/", RegexOption.IGNORE_CASE), "")
    val noAt = noHost.replace(Regex("^@"), "")
    val slug = noAt.replace(Regex(""), "").trim()
    return slug.takeIf { it.isNotEmpty() }
}

/**
 * The URL is rebuilt from the cleaned handle, so whatever form the input had, the output is always
 * the canonical t.me form.
 */
fun telegramProfileUrl(raw: String?): String? =
    socialHandle(raw)?.let { "https://t.me/$it" }

fun instagramProfileUrl(raw: String?): String? =
    socialHandle(raw)?.let { "https://www.instagram.com/$it/" }

/**
 * Input that is not a valid Iranian mobile still comes back isolated, but always in Persian
 * digits, whatever the UI setting.
 */
fun formatIranMobileDisplay(e164: String): String {
    val nat = normalizeIranMobile(e164) ?: return ltrNum(toPersianDigits(e164))
    // nat has the form "+989xxxxxxxxx", so substring(3) drops "+98" and a leading 0 is added back;
    // for example, "+989121234567" becomes "09121234567", which is shown as "0912 123 4567".
    val national = "0" + nat.substring(3)
    val line = "${national.take(4)} ${national.substring(4, 7)} ${national.substring(7)}"
    return ltrNum(displayDigits(line))
}

/** Digits-only while typing a mobile (strips country prefix; keeps leading 0). */
fun iranMobileTypingDigits(raw: String): String {
    // Persian and Arabic-Indic digits are converted first, so the filter keeps them as ASCII
    // digits.
    var d = toEnglishDigits(raw).filter { it.isDigit() }
    // "0098" is always stripped. A bare "98" is stripped only once at least 11 digits are present,
    // so a short national number that merely starts with 98 stays intact while it is typed.
    if (d.startsWith("0098")) d = d.drop(4)
    else if (d.startsWith("98") && d.length >= 11) d = d.drop(2)
    // The input is capped at 11 digits, which is the length of a national number with its leading
    // 0.
    return d.take(11)
}

/**
 * Input with a leading 0 is grouped 4-3-rest, and input without it is grouped 3-3-rest. For
 * example, "0912123" gives "0912 123", and "09121234" gives "0912 123 4".
 */
fun groupIranMobileNational(digits: String): String = when {
    digits.startsWith("0") && digits.length > 7 ->
        "${digits.take(4)} ${digits.substring(4, 7)} ${digits.drop(7)}"
    digits.startsWith("0") && digits.length > 4 ->
        "${digits.take(4)} ${digits.drop(4)}"
    !digits.startsWith("0") && digits.length > 6 ->
        "${digits.take(3)} ${digits.substring(3, 6)} ${digits.drop(6)}"
    !digits.startsWith("0") && digits.length > 3 ->
        "${digits.take(3)} ${digits.drop(3)}"
    else -> digits
}

/** Grouped national digits for input fields. */
fun formatIranMobileTyping(raw: String): String {
    // The result is not wrapped in LTR isolates, which keeps the field text free of control
    // characters while the user is editing.
    val s = groupIranMobileNational(iranMobileTypingDigits(raw))
    return if (LansavanUi.usePersianDigits) toPersianDigits(s) else s
}

/** Normalise to +989xxxxxxxxx — Iranian mobiles only; null otherwise. */
fun normalizeIranMobile(raw: String): String? {
    var d = toEnglishDigits(raw).filter { it.isDigit() }
    // Unlike the typing helper, a bare "98" is stripped only from 12 or more digits, which is the
    // full country form "989xxxxxxxxx".
    if (d.startsWith("0098")) d = d.drop(4)
    else if (d.startsWith("98") && d.length >= 12) d = d.drop(2)
    // For example, "09121234567" loses its 0, leaving "9121234567". Ten digits starting with 9
    // pass the check, and the result is "+989121234567".
    if (d.startsWith("0")) d = d.drop(1)
    if (d.length == 10 && d.startsWith("9")) return "+98$d"
    return null
}

/**
 * The elvis with a return makes amount a smart-cast non-null Long for the remaining line.
 */
fun formatToman(amount: Long?): String {
    amount ?: return ""
    // US grouping always uses commas before the digit conversion; for example, 1500000 becomes
    // "1,500,000", followed by a space and the unit label.
    return "${ltrNum(displayDigits(NumberFormat.getIntegerInstance(Locale.US).format(amount)))} ${t("", "Toman")}"
}

fun formatPercentChange(ratio: Double?): String {
    ratio ?: return ""
    // The input is a ratio, not a percent: 0.1234 is 12.34%, which prints as "+12.3".
    val pct = ratio * 100
    val sign = when {
        pct > 0 -> "+"
        pct < 0 -> "-"
        else -> ""
    }
    // The sign is added separately, so format always sees a non-negative value.
    val num = String.format(Locale.US, "%.1f", kotlin.math.abs(pct))
    return "$sign${ltrNum(displayDigits(num))}${t("", "%")}"
}

fun moneyInputDigits(raw: String): String =
    toEnglishDigits(raw).filter { it.isDigit() }

/** Live thousands separators while typing an amount (comma-separated). */
fun formatMoneyTyping(raw: String): String {
    // The result is ASCII digits only, which makes it safe to parse as a number when the form is
    // saved.
    val digits = moneyInputDigits(raw)
    if (digits.isEmpty()) return ""
    // BigInteger avoids overflow on very long inputs; for example, "1234567" becomes "1,234,567".
    val grouped = NumberFormat.getIntegerInstance(Locale.US).format(digits.toBigInteger())
    return displayDigits(grouped)
}

/** Major Iranian cities — sorted ahead of the rest. */
private val majorIranCitiesFa = listOf(
    "", "", "", "", "", "", "", "",
    "", "", "", "", "", "", "", "",
    "", "", "", "", "", "", "",
    "", "",
)

/**
 * Cities whose nameFa appears in majorIranCitiesFa come first, in that list's order. All others
 * get Int.MAX_VALUE and follow, sorted by nameFa. A missing name sorts as an empty string.
 */
fun sortIranCities(cities: List<JsonObject>): List<JsonObject> {
    val rank = majorIranCitiesFa.mapIndexed { i, name -> name to i }.toMap()
    return cities.sortedWith(compareBy({ rank[str(it, "nameFa")] ?: Int.MAX_VALUE }, { str(it, "nameFa") ?: "" }))
}

/**
 * A null or blank url gives null, and an absolute http or https URL is returned untouched.
 */
fun resolveUrl(base: String, url: String?): String? {
    val u = url?.takeIf(String::isNotBlank) ?: return null
    // Slashes are trimmed on both sides, so a base ending in "/" joined with a path starting with
    // "/" has exactly one slash between them.
    return if (u.startsWith("http://") || u.startsWith("https://")) u else base.trimEnd('/') + "/" + u.trimStart('/')
}

// ─── Localized labels — backend enums stay English; display by UI language.

fun conditionFa(value: String?): String = when (value) {
    "new" -> t("", "New")
    "open_box" -> t("کارتن باز", "Open box")
    "used" -> t("", "Used")
    "refurbished" -> t("", "Refurbished")
    else -> value ?: ""
}

/**
 * Each label mapper in this section passes an unrecognized value through unchanged and turns null
 * into an empty string.
 */
fun inventoryStatusFa(value: String?): String = when (value) {
    "active" -> t("", "Published")
    "sold_out" -> t("", "Sold out")
    "paused" -> t("", "Paused")
    "draft" -> t("", "Draft")
    "archived" -> t("", "Archived")
    else -> value ?: ""
}

fun gradeFa(value: String?): String = when (value) {
    "a_plus" -> ""
    "" -> ""
    "" -> ""
    "" -> ""
    else -> value ?: ""
}

fun warrantyFa(value: String?): String = when (value) {
    "manufacturer" -> t("گارانتی سازنده", "Manufacturer")
    "official_distributor" -> t("گارانتی شرکتی", "Official distributor")
    "seller" -> t("گارانتی فروشنده", "Seller warranty")
    "none" -> t("بدون گارانتی", "No warranty")
    else -> value ?: ""
}

fun registrationFa(value: String?): String = when (value) {
    "registered" -> t("رجیستر شده", "Registered")
    "unregistered" -> t("رجیستر نشده", "Unregistered")
    "unknown" -> t("", "Unknown")
    else -> value ?: ""
}

fun simFa(value: String?): String = when (value) {
    "single" -> t("", "Single SIM")
    "dual" -> t("", "Dual SIM")
    "esim_only" -> t("", "eSIM only")
    "physical_plus_esim" -> t("فیزیکی + eSIM", "Physical + eSIM")
    else -> value ?: ""
}

fun networkFa(value: String?): String = when (value) {
    "" -> ""
    "" -> ""
    "" -> ""
    "" -> ""
    else -> value ?: ""
}

fun activationFa(value: String?): String = when (value) {
    "not_activated" -> t("", "Not activated")
    "activated" -> t("", "Activated")
    "unknown" -> t("", "Unknown")
    else -> value ?: ""
}

fun packagingFa(value: String?): String = when (value) {
    "full_box" -> t("با جعبه کامل", "Full box")
    "box_only" -> t("فقط جعبه", "Box only")
    "no_box" -> t("بدون جعبه", "No box")
    "sealed" -> t("", "Sealed")
    else -> value ?: ""
}

/**
 * Several backend values share a label: "accepted" and "agreed" map the same way, and so do
 * "shipped" and "in_transit".
 */
fun statusFa(value: String?): String = when (value) {
    "active" -> t("", "Active")
    "matched" -> t("", "Matched")
    "negotiating" -> t("", "Negotiating")
    "accepted" -> t("", "Agreed")
    "agreed" -> t("", "Agreed")
    "completed" -> t("", "Completed")
    "disputed" -> t("", "Disputed")
    "expired" -> t("", "Expired")
    "cancelled" -> t("", "Cancelled")
    "pending" -> t("در انتظار", "Pending")
    "open" -> t("", "Open")
    "reserved" -> t("", "Reserved")
    "shipped" -> t("", "In transit")
    "in_transit" -> t("", "In transit")
    "created" -> t("ایجاد شده", "Created")
    else -> value ?: ""
}

fun shopTypeFa(value: String?): String = when (value) {
    "retailer" -> t("", "Retailer")
    "wholesaler" -> t("", "Wholesaler")
    "importer" -> t("", "Importer")
    "distributor" -> t("", "Distributor")
    else -> value ?: ""
}

fun verificationFa(value: String?): String = when (value) {
    "verified" -> t("", "Verified")
    "pending" -> t("در انتظار تأیید", "Pending")
    "rejected" -> t("", "Rejected")
    "unverified" -> t("", "Unverified")
    else -> value ?: ""
}

fun freshnessFa(value: String?): String = when (value) {
    "fresh" -> t("", "Fresh")
    "aging" -> t("در حال کهنه شدن", "Aging")
    "stale" -> t("", "Stale")
    else -> value ?: ""
}

fun cityLabel(city: JsonObject?): String {
    city ?: return ""
    // Each name is taken in the UI language first, with the other language as the fallback.
    val name = if (LansavanUi.isFa) str(city, "nameFa") ?: str(city, "nameEn") else str(city, "nameEn") ?: str(city, "nameFa")
    val prov = if (LansavanUi.isFa) str(city, "provinceFa") ?: str(city, "provinceEn") else str(city, "provinceEn") ?: str(city, "provinceFa")
    return listOfNotNull(name, prov).joinToString("").ifBlank { "" }
}

// ─── Listing field accessors ─────────────────────────────────────────────────

fun listingTitle(item: JsonObject): String =
    obj(item, "model")?.let { str(it, "fullName") } ?: str(item, "modelName") ?: ""

/**
 * The image is chosen in this order: the first image's url, then that image's thumbnailUrl, then
 * the model's imageUrl.
 */
fun listingImage(item: JsonObject): String? {
    val first = arr(item, "images")?.firstOrNull() as? JsonObject
    return first?.let { str(it, "url") }
        ?: first?.let { str(it, "thumbnailUrl") }
        ?: obj(item, "model")?.let { str(it, "imageUrl") }
}

/**
 * Images without a url or thumbnailUrl are skipped. The model image is used only when no listing
 * image yields a URL.
 */
fun listingImages(item: JsonObject): List<String> {
    val urls = arr(item, "images")
        ?.mapNotNull { (it as? JsonObject)?.let { j -> str(j, "url") ?: str(j, "thumbnailUrl") } }
        .orEmpty()
    return if (urls.isNotEmpty()) urls
    else listOfNotNull(obj(item, "model")?.let { str(it, "imageUrl") })
}

/**
 * The price is chosen in this order: the nested pricing.wholesalePrice, then medianWholesale, then
 * maxUnitPrice. The result is null if none is found.
 */
fun listingPrice(item: JsonObject): Long? =
    obj(item, "pricing")?.let { long(it, "wholesalePrice") }
        ?: long(item, "medianWholesale") ?: long(item, "maxUnitPrice")

fun variantLabel(variant: JsonObject): String {
    // A non-blank explicit label wins over the storage and colour parts.
    str(variant, "label")?.takeIf { it.isNotBlank() }?.let { return it }
    val parts = listOfNotNull(
        int(variant, "storageGb")?.let { "${ltrNum(displayDigits(it.toString()))} ${t("", "")}" },
        str(variant, "colorNameFa") ?: str(variant, "colorName"),
    )
    return parts.joinToString("").ifBlank { "" }
}

/** Apple detection from the brand slug or brand name. */
fun isAppleBrand(item: JsonObject): Boolean {
    // When brandName is absent, the nested brand name is tried, then the brand slug.
    val name = str(item, "brandName")
        ?: obj(item, "brand")?.let { str(it, "name") }
        ?: obj(item, "brand")?.let { str(it, "slug") }
        ?: ""
    val slug = obj(item, "brand")?.let { str(it, "slug") }.orEmpty()
    // The slug is compared as a whole word, case-insensitively, while the name only needs to
    // contain "apple".
    return slug.equals("apple", true) ||
        name.contains("apple", ignoreCase = true) ||
        name.contains("")
}

// ─── Errors ──────────────────────────────────────────────────────────────────

fun Throwable.userMessage(): String = when (this) {
    is ApiException -> message ?: t("ارتباط با سرور برقرار نشد.", "Could not reach the server.")
    else -> t("ارتباط با سرور برقرار نشد.", "Could not reach the server.")
}

// ─── Availability + reservations ─────────────────────────────────────────────

fun listedQuantity(item: JsonObject): Int =
    int(item, "quantityTotal") ?: int(item, "quantityAvailable") ?: 0

/**
 * A missing quantityReserved counts as 0, so the listing is treated as not reserved.
 */
fun isListingReserved(item: JsonObject): Boolean =
    (int(item, "quantityReserved") ?: 0) > 0

/**
 * The listing counts as fully reserved when some units are reserved and quantityAvailable is zero,
 * negative or missing.
 */
fun isFullyReserved(item: JsonObject): Boolean =
    isListingReserved(item) && (int(item, "quantityAvailable") ?: 0) <= 0

/** Iranian national ID (کد ملی) checksum — 10 digits, last digit verifies. */
fun isValidIranNationalId(raw: String): Boolean {
    val d = toEnglishDigits(raw).filter { it.isDigit() }
    // Persian digits are accepted because they are converted before the length check.
    if (d.length != 10) return false
    // Ten identical digits are rejected even when the checksum would pass.
    if (d.all { it == d[0] }) return false
    val check = d[9] - '0'
    // The first nine digits are weighted 10 down to 2. For "123456789" the weighted sum is 210,
    // and 210 % 11 = 1.
    val weighted = d.take(9).mapIndexed { i, c -> (c - '0') * (10 - i) }.sum()
    val r = weighted % 11
    // A remainder below 2 must equal the check digit; otherwise the check digit is 11 - r. So
    // "1234567891" is valid.
    return if (r < 2) check == r else check == 11 - r
}

/** Normalise digits and Arabic/Persian letter variants for city matching. */
fun citySearchNeedle(raw: String): String =
    toEnglishDigits(raw).trim()
        .replace('ي', 'ی')
        .replace('ك', 'ک')
        .lowercase()

fun cityNameStartsWith(city: JsonObject, query: String): Boolean {
    val needle = citySearchNeedle(query)
    // A blank query matches no city, because trimming leaves an empty needle.
    if (needle.isEmpty()) return false
    val fa = citySearchNeedle(str(city, "nameFa").orEmpty())
    val en = citySearchNeedle(str(city, "nameEn").orEmpty())
    // A city matches when the prefix fits either its Persian or its English name.
    return fa.startsWith(needle) || en.startsWith(needle)
}

// ─── Verification cooldown — 24h ─────────────────────────────────────────────

fun parseIsoMillis(iso: String?): Long? {
    // Null or blank input gives null, which callers read as "no timestamp".
    if (iso.isNullOrBlank()) return null
    val trimmed = iso.trim()
    val patterns = arrayOf(
        "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
        "yyyy-MM-dd'T'HH:mm:ssXXX",
        "yyyy-MM-dd'T'HH:mm:ss.SSS",
        "yyyy-MM-dd'T'HH:mm:ss",
    )
    // runCatching is inline, so the return inside it exits the whole function with the first
    // pattern that parses. Patterns with an offset come first because parse may accept a leading
    // match and ignore the rest of the text. Patterns without an offset are read as UTC.
    for (p in patterns) {
        runCatching {
            val fmt = SimpleDateFormat(p, Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
            return fmt.parse(trimmed)?.time
        }
    }
    return null
}

/** ms until the user may verify again (24h after the last verification). */
fun verifyCooldownRemainingMs(lastVerifiedAt: String?, now: Long = System.currentTimeMillis()): Long {
    // A missing or unparsable timestamp gives 0, meaning no cooldown applies.
    val last = parseIsoMillis(lastVerifiedAt) ?: return 0L
    val nextAt = last + 24 * 3_600_000L
    // For example, a verification 20 hours ago leaves 4 hours, which is 14,400,000 ms. Once the 24
    // hours have passed, the result stays at 0.
    return (nextAt - now).coerceAtLeast(0L)
}

fun formatCooldownClock(remainingMs: Long): String {
    // Seconds are dropped, not rounded. For example, 14,490,000 ms gives "04:01". Hours above 99
    // are shown with all their digits.
    val h = remainingMs / 3_600_000L
    val m = (remainingMs % 3_600_000L) / 60_000L
    val text = "${h.toString().padStart(2, '0')}:${m.toString().padStart(2, '0')}"
    return "" + displayDigits(text)
}

/** Minutes left on a reservation, rounded up (0 when none left). Null = not reserved. */
fun reservationMinutesLeft(item: JsonObject): Int? {
    if (!isListingReserved(item)) return null
    // A missing remaining time counts as 0, which gives 0 minutes rather than null.
    val sec = int(item, "reservationRemainingSeconds") ?: 0
    if (sec <= 0) return 0
    // This is integer ceiling division: 61 seconds gives 2 minutes and 60 seconds gives 1.
    return (sec + 59) / 60
}

/** Shop avatar initials — first letters of up to two name parts. */
fun shopInitials(name: String): String =
    name.trim().split(Regex("\\s+")).filter(String::isNotBlank).take(2)
        .map { it.first().toString() }.joinToString("").ifBlank { "" }

// ─── Conversation time — Tehran wall-clock, Persian numerals ─────────────────

/** Chat timestamps in Asia/Tehran wall-clock time with Persian digits. */
fun formatMessageTime(iso: String?): String {
    if (iso.isNullOrBlank()) return ""
    val trimmed = iso.trim()
    val patterns = arrayOf(
        "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
        "yyyy-MM-dd'T'HH:mm:ssXXX",
        "yyyy-MM-dd'T'HH:mm:ss.SSS",
        "yyyy-MM-dd'T'HH:mm:ss",
    )
    for (p in patterns) {
        runCatching {
            val fmt = SimpleDateFormat(p, Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
            // A null parse moves on to the next pattern, while a successful one returns from the
            // function. The output always uses Persian digits, whatever the UI setting.
            val date = fmt.parse(trimmed) ?: return@runCatching
            return toPersianDigits(
                SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.US)
                    .apply { timeZone = TimeZone.getTimeZone("Asia/Tehran") }
                    .format(date)
            )
        }
    }
    // If no pattern parses, the first 16 characters are shown with 'T' replaced by a space; for
    // example, "2024-03-20T10:15:00" becomes "2024-03-20 10:15".
    return toPersianDigits(trimmed.take(16).replace('T', ' '))
}

/** An ISO timestamp as a Jalali date with Tehran wall-clock time, "yyyy/MM/dd HH:mm" in the display digits; text that doesn't parse comes back as it is. */
fun String.toJalaliDateTime(): String {
    // OffsetDateTime.parse requires an explicit offset or "Z", so a timestamp without an offset
    // comes back unchanged.
    val t = runCatching { java.time.OffsetDateTime.parse(trim()).atZoneSameInstant(java.time.ZoneId.of("Asia/Tehran")) }.getOrNull() ?: return this
    // gy2 is used only in the leap-day terms and is raised by one from March onward. This counts
    // the current year's Gregorian leap day only once it has passed.
    val gy2 = if (t.monthValue > 2) t.year + 1 else t.year
    // days is a running day count with a fixed epoch shift. For 2024-03-20 it is 355666 + 738760 +
    // 507 - 21 + 6 + 20 + 59 = 1094997.
    var days = 355666 + 365 * t.year + (gy2 + 3) / 4 - (gy2 + 99) / 100 + (gy2 + 399) / 400 + t.dayOfMonth +
        intArrayOf(0, 31, 59, 90, 120, 151, 181, 212, 243, 273, 304, 334)[t.monthValue - 1]
    // Whole 33-year cycles of 12053 days come off first: 1094997 / 12053 = 90, so jy = -1595 +
    // 2970 = 1375, leaving 10227 days.
    var jy = -1595 + 33 * (days / 12053); days %= 12053
    // Four-year blocks of 1461 days come next: 10227 / 1461 = 7, so jy becomes 1403 and 0 days
    // remain.
    jy += 4 * (days / 1461); days %= 1461
    // A remainder past the first year, which is one day longer, is split into further years.
    if (days > 365) { jy += (days - 1) / 365; days = (days - 1) % 365 }
    // The first six months have 31 days (186 in total) and the rest have 30. A remainder of 0
    // gives month 1, day 1, so 2024-03-20 becomes 1403/01/01.
    val jm = if (days < 186) 1 + days / 31 else 7 + (days - 186) / 30
    val jd = 1 + if (days < 186) days % 31 else (days - 186) % 30
    return displayDigits("%04d/%02d/%02d %02d:%02d".format(Locale.US, jy, jm, jd, t.hour, t.minute))
}

fun formatMessageClock(iso: String?): String {
    val full = formatMessageTime(iso)
    // "yyyy/MM/dd HH:mm" gives the time part. Text without a space comes back whole.
    return full.substringAfter(' ', full).ifBlank { full }
}

fun formatMessageDay(iso: String?): String {
    val full = formatMessageTime(iso)
    // This returns the date part before the first space, or the whole text when there is none.
    return full.substringBefore(' ', full).ifBlank { full }
}

// ─── The same helpers in the other form the callers write ───────────────────

@JvmName("userMessageOf") fun userMessage(e: Throwable): String = e.userMessage()
/**
 * JvmName gives each extension a JVM name distinct from its same-named top-level function, whose
 * static signature would otherwise be identical.
 */
@JvmName("toEnglishDigitsExt") fun String.toEnglishDigits(): String = toEnglishDigits(this)
@JvmName("toPersianDigitsExt") fun String.toPersianDigits(): String = toPersianDigits(this)
@JvmName("formatCountExt") fun Int.formatCount(): String = formatCount(this)
@JvmName("sortIranCitiesExt") fun List<JsonObject>.sortIranCities(): List<JsonObject> = sortIranCities(this)
@JvmName("cityNameStartsWithExt") fun JsonObject.cityNameStartsWith(query: String): Boolean = cityNameStartsWith(this, query)
@JvmName("listingImagesExt") fun JsonObject.listingImages(): List<String> = listingImages(this)

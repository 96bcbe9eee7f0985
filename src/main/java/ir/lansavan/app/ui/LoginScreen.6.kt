package ir.lansavan.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ir.lansavan.app.groupIranMobileNational
import ir.lansavan.app.toPersianDigits

// One hidden text field drawn as a row of digit boxes; it grabs focus on first composition.
@Composable
private fun OtpBoxes(value: String, enabled: Boolean, onChange: (String) -> Unit) {
    val focus = remember { FocusRequester() }
    LaunchedEffect(Unit) { focus.requestFocus() }
    // The boxes are forced left-to-right so the first typed digit sits in the leftmost box even
    // under a right-to-left locale.
    CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
        BasicTextField(
            value = value,
            onValueChange = onChange,
            enabled = enabled,
            textStyle = TextStyle(color = LansavanColors.fg, textDirection = TextDirection.Ltr),
            cursorBrush = SolidColor(LansavanColors.accent),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
            modifier = Modifier.fillMaxWidth().focusRequester(focus),
            decorationBox = { _ ->
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Only the first six characters are drawn; anything past that is never shown.
                    repeat(6) { index ->
                        val digit = value.getOrNull(index)?.toString().orEmpty()
                        // The highlight marks the next empty box; capping at 5 keeps it on the
                        // last box once all six are filled.
                        val focused = index == value.length.coerceAtMost(5)
                        Box(
                            modifier = Modifier
                                .weight(1f)
                                .border(1.dp, if (focused) LansavanColors.accent else LansavanColors.border, UiTokens.radiusMd)
                                .background(LansavanColors.surface, UiTokens.radiusMd)
                                .padding(vertical = 13.dp),
                            contentAlignment = Alignment.Center,
                        ) {
                            Text(
                                digit,
                                fontFamily = SansFamily,
                                fontSize = 20.sp,
                                fontWeight = FontWeight.Medium,
                                color = LansavanColors.fg,
                            )
                        }
                    }
                }
            },
        )
    }
}

// Shows the typed digits grouped as an Iranian mobile number, optionally in Persian digits.
private fun iranMobileVisualTransformation(): VisualTransformation {
    return VisualTransformation { text ->
        val rawDigits = text.text.filter { it.isDigit() }
        val grouped = groupIranMobileNational(rawDigits)
        val shown = if (LansavanUi.usePersianDigits) toPersianDigits(grouped) else grouped
        val sourceHasZero = rawDigits.startsWith("0")
        // The offsets are counted over filtered digits, so they line up with the field text only
        // when it holds digits alone.
        val mapping = object : OffsetMapping {
            // a leading zero in the input may be left out of the grouped form
            private val dropped =
                if (sourceHasZero && shown.firstOrNull { it.isDigit() }?.digitToIntOrNull() != 0) 1 else 0

            override fun originalToTransformed(offset: Int): Int {
                // Skips the leading zero the grouping left out. For example, raw "0912" with
                // dropped 1 maps offset 4 to target 3, just after the third shown digit.
                val target = (offset.coerceIn(0, rawDigits.length) - dropped).coerceAtLeast(0)
                // Offset 0, or a cursor on the dropped zero, maps to the start.
                if (target == 0) return 0
                var seen = 0
                // isDigit also matches Persian digits, so separators are skipped the same way in
                // either script.
                shown.forEachIndexed { i, c ->
                    if (c.isDigit()) {
                        seen++
                        if (seen == target) return i + 1
                    }
                }
                // Offsets beyond the last shown digit go to the end.
                return shown.length
            }

            override fun transformedToOriginal(offset: Int): Int {
                val end = offset.coerceIn(0, shown.length)
                val digits = shown.substring(0, end).count { it.isDigit() }
                // Adds the dropped zero back and clamps so the result never passes the raw length.
                return (digits + dropped).coerceAtMost(rawDigits.length)
            }
        }
        TransformedText(AnnotatedString(shown), mapping)
    }
}

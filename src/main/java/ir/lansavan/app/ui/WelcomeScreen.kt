/*
 * Renders the pre-login welcome screen and a branded loading splash. WelcomeScreen keeps two
 * pieces of state: a slide index that a timer loop advances, and a price tape that the repository
 * fills once. Both feed a scrolling column that sits above a fixed bottom panel, whose gold button
 * hands control back through onLogin. BrandedSplash holds no state of its own and only runs a
 * pulsing glow behind the app name and loading text.
 */
package ir.lansavan.app.ui

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ir.lansavan.app.LansavanRepository
import ir.lansavan.app.bool
import ir.lansavan.app.formatToman
import ir.lansavan.app.long
import ir.lansavan.app.str
import kotlinx.coroutines.delay

/**
 * Builds the whole welcome layout. Leaving this screen is left to the caller, through the onLogin
 * callback.
 */
@Composable
fun WelcomeScreen(
    repo: LansavanRepository,
    onLogin: () -> Unit,
) {
    // Three fixed slides. The timer modulo and the indicator row both read slides.size, so adding
    // or removing a slide here updates both without further changes.
    val slides = listOf(
        Slide(Copy.Welcome.slide1Title, Copy.Welcome.slide1Body, "📱"),
        Slide(Copy.Welcome.slide2Title, Copy.Welcome.slide2Body, "🤝"),
        Slide(Copy.Welcome.slide3Title, Copy.Welcome.slide3Body, "📈"),
    )
    // Static chips rendered in the order listed. Their labels are literal strings rather than Copy
    // entries.
    val features = listOf(
        Feature("⚡", "موجودی لحظه‌ای"),
        Feature("🤝", "درخواست معامله"),
        Feature("💰", "قیمت همکاری"),
        Feature("💬", "چت معامله"),
    )

    // Stays in 0 until slides.size - 1 because the timer wraps it with modulo, so slides[index]
    // below cannot go out of range.
    var index by remember { mutableIntStateOf(0) }
    // Starts empty, so the tape section stays hidden until a load succeeds with at least one
    // usable row.
    var tape by remember { mutableStateOf<List<TapeRow>>(emptyList()) }

    // Keyed on Unit, so the loop starts once when the screen enters composition and is cancelled
    // when it leaves. The suspending delay is where that cancellation takes effect.
    LaunchedEffect(Unit) {
        while (true) {
            delay(5_200)
            // Advances every 5.2 seconds and wraps. With three slides, index 2 becomes (2 + 1) % 3
            // = 0, which returns to the first slide.
            index = (index + 1) % slides.size
        }
    }

    // A single fetch with no retry. runCatching absorbs any exception from liveTape or from the
    // mapping, so on failure tape keeps its empty value and nothing is shown.
    LaunchedEffect(Unit) {
        runCatching {
            // Missing model or spec become empty strings, and a missing fresh flag counts as true.
            // Rows whose model is blank are dropped after mapping, so one bad row does not hide
            // the others.
            tape = repo.liveTape().map { row ->
                TapeRow(
                    model = row.str("model").orEmpty(),
                    spec = row.str("spec").orEmpty(),
                    price = formatToman(row.long("price")),
                    fresh = row.bool("fresh") ?: true,
                )
            }.filter { it.model.isNotBlank() }
        }
    }

    // Read on every recomposition. A change to index passes a new target to AnimatedContent, which
    // starts the cross-fade.
    val slide = slides[index]
    val infinite = rememberInfiniteTransition(label = "pulse")
    // Oscillates between 0.35 and 0.75, taking 2.2 seconds each way because RepeatMode.Reverse
    // plays the tween back rather than jumping. Both background glows read this value.
    val glow by infinite.animateFloat(
        initialValue = 0.35f,
        targetValue = 0.75f,
        animationSpec = infiniteRepeatable(animation = tween(2_200), repeatMode = RepeatMode.Reverse),
        label = "glow",
    )

    // Box draws children in order, so the two glow circles are painted first and sit behind the
    // content column.
    Box(modifier = Modifier.fillMaxSize().background(LansavanColors.bg)) {
        // The glow is pushed 60dp left and 40dp down from the top-start corner, so part of the
        // circle falls off screen.
        Box(
            modifier = Modifier
                .size(280.dp)
                .offset(x = (-60).dp, y = 40.dp)
                .alpha(glow)
                .background(
                    brush = Brush.radialGradient(
                        listOf(LansavanColors.accent.copy(alpha = 0.35f), LansavanColors.bg),
                    ),
                    shape = CircleShape,
                ),
        )
        // Anchored to the top-end corner and pushed 40dp further outward. Its alpha of glow * 0.7
        // keeps it dimmer, ranging from about 0.245 to 0.525.
        Box(
            modifier = Modifier
                .size(220.dp)
                .align(Alignment.TopEnd)
                .offset(x = 40.dp, y = 120.dp)
                .alpha(glow * 0.7f)
                .background(
                    brush = Brush.radialGradient(
                        listOf(LansavanColors.live.copy(alpha = 0.22f), LansavanColors.bg),
                    ),
                    shape = CircleShape,
                ),
        )

        // statusBarsPadding keeps the kicker clear of the status bar. The navigation-bar inset is
        // handled separately by the bottom panel.
        Column(modifier = Modifier.fillMaxSize().statusBarsPadding()) {
            // weight(1f) comes before verticalScroll so the scroll area gets a bounded height. The
            // CTA panel then stays pinned below it instead of scrolling away.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 20.dp, vertical = 16.dp),
            ) {
                Kicker(Copy.Welcome.kicker)
                Row(
                    modifier = Modifier.padding(top = 12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    LansavanMark(modifier = Modifier.size(40.dp))
                    Spacer(modifier = Modifier.width(12.dp))
                    Column {
                        Text(
                            text = Copy.name,
                            color = LansavanColors.fg,
                            fontSize = 34.sp,
                            fontWeight = FontWeight.Bold,
                        )
                        Text(
                            text = Copy.tagline,
                            color = LansavanColors.muted,
                            fontSize = 14.sp,
                            modifier = Modifier.padding(top = 4.dp),
                        )
                    }
                }

                Spacer(modifier = Modifier.height(24.dp))

                // A 999dp corner radius is larger than the row's height, so the badge clips to a
                // full pill shape.
                Row(
                    modifier = Modifier
                        .clip(RoundedCornerShape(999.dp))
                        .background(LansavanColors.live.copy(alpha = 0.12f))
                        .padding(horizontal = 10.dp, vertical = 5.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    LiveDot()
                    Spacer(modifier = Modifier.width(8.dp))
                    Text(
                        text = Copy.Welcome.liveBadge,
                        color = LansavanColors.live,
                        fontSize = 11.sp,
                    )
                }

                Spacer(modifier = Modifier.height(20.dp))

                // The incoming slide fades in over 400ms while the outgoing one fades out over
                // 300ms, so the old text is gone before the new text is fully opaque.
                AnimatedContent(
                    targetState = slide,
                    transitionSpec = {
                        fadeIn(tween(400)) togetherWith fadeOut(tween(300))
                    },
                    label = "slide",
                ) { current ->
                    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                        Text(text = current.emoji, fontSize = 40.sp)
                        Text(
                            text = current.title,
                            color = LansavanColors.fg,
                            fontSize = 20.sp,
                            lineHeight = 32.sp,
                            fontWeight = FontWeight.Bold,
                        )
                        Text(
                            text = current.body,
                            color = LansavanColors.muted,
                            fontSize = 13.sp,
                            lineHeight = 22.sp,
                        )
                    }
                }

                // One bar per slide. The active bar is 32dp wide in the accent color and the rest
                // are 12dp in the border color, so the indicator tracks index on every tick.
                Row(
                    modifier = Modifier.padding(top = 18.dp),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    slides.forEachIndexed { i, _ ->
                        Box(
                            modifier = Modifier
                                .height(6.dp)
                                .width(if (i == index) 32.dp else 12.dp)
                                .clip(CircleShape)
                                .background(
                                    if (i == index) LansavanColors.accent else LansavanColors.border,
                                ),
                        )
                    }
                }

                Spacer(modifier = Modifier.height(20.dp))

                // Chips are sized by their content and laid out in one non-scrolling row.
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    features.forEach { feature ->
                        Column(
                            modifier = Modifier
                                .clip(UiTokens.radiusMd)
                                .background(LansavanColors.surface)
                                .border(1.dp, LansavanColors.border, UiTokens.radiusMd)
                                .padding(horizontal = 10.dp, vertical = 8.dp),
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            Text(text = feature.emoji, fontSize = 16.sp)
                            Text(
                                text = feature.title,
                                color = LansavanColors.muted,
                                fontSize = 10.sp,
                                modifier = Modifier.padding(top = 4.dp),
                            )
                        }
                    }
                }

                // The spacer sits inside the condition, so no gap is left behind when the tape is
                // empty.
                if (tape.isNotEmpty()) {
                    Spacer(modifier = Modifier.height(20.dp))
                    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Shows at most three rows. Fewer rows are shown as they are, and the list
                        // is never padded.
                        tape.take(3).forEach { row ->
                            Column(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .clip(RoundedCornerShape(14.dp))
                                    .background(LansavanColors.surface)
                                    .border(1.dp, LansavanColors.border, RoundedCornerShape(14.dp))
                                    .padding(12.dp),
                            ) {
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    // Fresh rows get a dot in the live color and other rows get
                                    // the accent color. Because of the default above, a row
                                    // without a fresh flag shows as live.
                                    Box(
                                        modifier = Modifier
                                            .size(6.dp)
                                            .clip(CircleShape)
                                            .background(
                                                if (row.fresh) LansavanColors.live else LansavanColors.accent,
                                            ),
                                    )
                                    Spacer(modifier = Modifier.width(8.dp))
                                    // The model string alone is set in SansSerif. The spec and
                                    // price use the default font.
                                    Text(
                                        text = row.model,
                                        color = LansavanColors.fg,
                                        fontSize = 13.sp,
                                        fontFamily = FontFamily.SansSerif,
                                    )
                                }
                                Text(
                                    text = row.spec,
                                    color = LansavanColors.muted,
                                    fontSize = 11.sp,
                                )
                                // Displays the string that formatToman produced during loading,
                                // with no further formatting here.
                                Text(
                                    text = row.price,
                                    color = LansavanColors.accent,
                                    fontSize = 14.sp,
                                    fontWeight = FontWeight.Medium,
                                    modifier = Modifier.padding(top = 4.dp),
                                )
                            }
                        }
                    }
                }
            }

            // Lies outside the scroll area and fades from a transparent background to a 95% opaque
            // surface. navigationBarsPadding is applied before the 16dp padding, so the button
            // ends up that far above the system inset.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(
                        Brush.verticalGradient(
                            listOf(
                                LansavanColors.bg.copy(alpha = 0f),
                                LansavanColors.surface.copy(alpha = 0.95f),
                            ),
                        ),
                    )
                    .navigationBarsPadding()
                    .padding(horizontal = 20.dp, vertical = 16.dp),
            ) {
                Text(
                    text = Copy.Welcome.ctaHint,
                    color = LansavanColors.muted,
                    fontSize = 12.sp,
                    lineHeight = 20.sp,
                    modifier = Modifier.padding(bottom = 12.dp),
                )
                // The only control on this screen that leaves it, through onLogin.
                GoldButton(text = Copy.Welcome.cta, onClick = onLogin)
            }
        }
    }
}

/**
 * Draws a centered pulsing glow with the app name, a Latin kicker and a loading label on top.
 * There are no parameters and no callbacks, so the caller decides when to replace it.
 */
@Composable
fun BrandedSplash() {
    val infinite = rememberInfiniteTransition(label = "splash")
    // Scale and fade share one transition with the same 900ms reversing tween, so they move in
    // step: the circle grows from 0.92 to 1.08 while brightening from 0.5 to 1.
    val scale by infinite.animateFloat(
        initialValue = 0.92f,
        targetValue = 1.08f,
        animationSpec = infiniteRepeatable(animation = tween(900), repeatMode = RepeatMode.Reverse),
        label = "scale",
    )
    val fade by infinite.animateFloat(
        initialValue = 0.5f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(animation = tween(900), repeatMode = RepeatMode.Reverse),
        label = "alpha",
    )

    Box(
        modifier = Modifier.fillMaxSize().background(LansavanColors.bg),
        contentAlignment = Alignment.Center,
    ) {
        Box(
            modifier = Modifier
                .size(120.dp)
                .scale(scale)
                .alpha(fade * 0.4f)
                .background(
                    Brush.radialGradient(
                        listOf(LansavanColors.accent, LansavanColors.bg),
                    ),
                    CircleShape,
                ),
        )
        // Declared after the glow, so it draws on top. The parent's contentAlignment centers both
        // layers on the same point.
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text(
                text = Copy.name,
                color = LansavanColors.fg,
                fontSize = 32.sp,
                fontWeight = FontWeight.Bold,
            )
            Spacer(modifier = Modifier.height(6.dp))
            Kicker("Lansavan")
            Spacer(modifier = Modifier.height(14.dp))
            Text(text = Copy.loading, color = LansavanColors.muted, fontSize = 13.sp)
        }
    }
}

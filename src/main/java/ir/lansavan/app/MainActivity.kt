/*
 * Hosts the whole Compose UI and chooses the top screen from the repository's session flow. Until
 * the session reports ready it shows a splash. Without an access token it shows Welcome or Login,
 * while a session that needs onboarding gets the onboarding screen. Every other session gets the
 * main shell.
 */
package ir.lansavan.app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import ir.lansavan.app.ui.BrandedSplash
import ir.lansavan.app.ui.LansavanTheme
import ir.lansavan.app.ui.LoginScreen
import ir.lansavan.app.ui.MainShell
import ir.lansavan.app.ui.OnboardingScreen
import ir.lansavan.app.ui.WelcomeScreen
import kotlinx.coroutines.launch

/** The single activity: restores the session once, then routes on it. */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // The cast assumes the application object is a LansavanApplication; any other Application
        // type throws ClassCastException here.
        val repo = (application as LansavanApplication).container.repo
        setContent {
            LansavanTheme {
                // collectAsState subscribes to the session flow, so every session change
                // recomposes the routing below.
                val session by repo.sessionState.collectAsState()
                // The platform's capabilities are fetched once after restore; offline, the defaults stay.
                LaunchedEffect(Unit) { repo.restore(); try { repo.platformCapabilities() } catch (_: Exception) {} }
                val scope = rememberCoroutineScope()
                // rememberSaveable keeps the Login-over-Welcome choice across rotation and
                // saved-state restore.
                var signingIn by rememberSaveable { mutableStateOf(false) }
                // Once signed in, a later sign-out starts again from Welcome.
                LaunchedEffect(session.accessToken != null) { if (session.accessToken != null) signingIn = false }
                when {
                    // The splash stays while ready is false, whatever tokens the session already
                    // holds.
                    !session.ready -> BrandedSplash()
                    // Without an access token the user sees Welcome or Login, and signingIn picks
                    // between them.
                    session.accessToken == null ->
                        if (signingIn) LoginScreen(repo, onBack = { signingIn = false })
                        else WelcomeScreen(repo, onLogin = { signingIn = true })
                    // Cancelling onboarding signs out, back to sign-in.
                    session.needsOnboarding -> OnboardingScreen(repo, onBack = { scope.launch { repo.logout() } })
                    else -> MainShell(repo, session)
                }
            }
        }
    }
}

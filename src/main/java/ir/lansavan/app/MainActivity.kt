package ir.lansavan.app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import ir.lansavan.app.ui.BrandedSplash
import ir.lansavan.app.ui.LansavanTheme
import ir.lansavan.app.ui.WelcomeScreen

/** The single activity: restores the session once, then routes on it. */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        val repo = (application as LansavanApplication).container.repo
        setContent {
            LansavanTheme {
                val session by repo.sessionState.collectAsState()
                LaunchedEffect(Unit) { repo.restore() }
                when {
                    !session.ready -> BrandedSplash()
                    session.accessToken == null -> WelcomeScreen(repo, onLogin = {})
                    else -> BrandedSplash()
                }
            }
        }
    }
}

package io.adn.sdk.internal.ui.fullscreen.compose

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage

/** The card over an HTML scene while it loads: the app's icon, a spinner and the message. */
@Composable
internal fun FullscreenAdLoadingScreen(appIconUrl: Any?, loadingMessage: String, modifier: Modifier = Modifier) {
    // appIconUrl goes to Coil as is, so any model Coil accepts works.
    Column(
        modifier.fillMaxSize().background(Color(0xF2353935)),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Without an icon no space is kept for it, but the 24 dp gap above the spinner stays.
        if (appIconUrl != null) AsyncImage(model = appIconUrl, contentDescription = null, modifier = Modifier.size(96.dp))
        Spacer(Modifier.height(24.dp))
        CircularProgressIndicator(color = Color.White)
        Spacer(Modifier.height(16.dp))
        Text(loadingMessage, color = Color.White)
    }
}

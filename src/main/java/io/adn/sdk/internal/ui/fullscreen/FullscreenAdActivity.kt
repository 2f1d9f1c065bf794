package io.adn.sdk.internal.ui.fullscreen

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import io.adn.sdk.internal.domain.model.ad.FullscreenAdEvent
import io.adn.sdk.internal.ui.fullscreen.compose.FullscreenAdScreen
import io.adn.sdk.internal.ui.fullscreen.mapper.mapToActivityOrientation
import io.adn.sdk.internal.ui.fullscreen.viewmodel.FullscreenAdViewModel
import io.adn.sdk.internal.ui.utils.disableBackPressed
import io.adn.sdk.internal.ui.utils.hideSystemUI
import io.adn.sdk.internal.ui.utils.setOrientation
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.launch

/**
 * Shows one fullscreen ad: its view model's screen, full screen, in the ad's orientation, back
 * disabled. It finishes when the ad is dismissed; destroyed before, it dismisses the ad.
 */
class FullscreenAdActivity : AppCompatActivity() {
    private var viewModel: FullscreenAdViewModel? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The view model cannot travel in the Intent, so it is handed over through pending and
        // removed on first use. A recreated activity finds it gone and finishes.
        val viewModel = intent.getStringExtra(EXTRA_AD_ID)?.let(pending::remove) ?: return finish()
        this.viewModel = viewModel
        disableBackPressed()
        hideSystemUI()
        setOrientation(mapToActivityOrientation(this, viewModel.ad.orientation))
        lifecycleScope.launch {
            // Collection ends with the activity's lifecycle scope.
            viewModel.adEvent.collect { if (it is FullscreenAdEvent.Dismiss) finish() }
        }
        setContent { FullscreenAdScreen(viewModel) }
        viewModel.onActivityCreated(this)
    }

    override fun onDestroy() {
        // Null when onCreate finished early; then there is no ad to dismiss.
        viewModel?.run {
            onActivityDestroyed()
            destroy()
        }
        super.onDestroy()
    }

    internal companion object {
        private const val EXTRA_AD_ID = "io.adn.sdk.AD_ID"
        private val pending = ConcurrentHashMap<String, FullscreenAdViewModel>()

        fun start(activity: Activity, viewModel: FullscreenAdViewModel) {
            // Two pending view models with equal hash codes share one key, and the later one
            // replaces the earlier.
            val id = viewModel.hashCode().toString()
            pending[id] = viewModel
            activity.startActivity(Intent(activity, FullscreenAdActivity::class.java).putExtra(EXTRA_AD_ID, id))
        }
    }
}

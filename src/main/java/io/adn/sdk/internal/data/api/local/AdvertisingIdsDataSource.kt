package io.adn.sdk.internal.data.api.local

import android.content.Context
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.google.android.gms.appset.AppSet
import com.google.android.gms.tasks.Tasks
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** The advertising id and the App Set id, each null where Play services cannot give it. */
data class AdvertisingInfo(
    val advertisingId: String?,
    val limitAdTrackingEnabled: Boolean,
    val appSetId: String?,
    val appSetIdScope: Int?,
)

/** Asks Play services for the advertising and App Set ids. */
class AdvertisingIdsDataSource(private val context: Context) {

    /** Null when neither id can be had. */
    suspend fun getAdvertisingInfo(): AdvertisingInfo? = withContext(Dispatchers.IO) {
        // Any exception, Play services being absent included, gives null for this id only.
        val adInfo = runCatching { AdvertisingIdClient.getAdvertisingIdInfo(context) }.getOrNull()
        val appSetInfo = runCatching {
            // Waits at most 5 seconds. A timeout counts as no App Set id.
            Tasks.await(AppSet.getClient(context).appSetIdInfo, 5, TimeUnit.SECONDS)
        }.getOrNull()
        // One id is enough to return info. The other's fields stay null, and limit-ad-tracking
        // reads false without an advertising id.
        if (adInfo == null && appSetInfo == null) return@withContext null
        AdvertisingInfo(
            advertisingId = adInfo?.id,
            limitAdTrackingEnabled = adInfo?.isLimitAdTrackingEnabled ?: false,
            appSetId = appSetInfo?.id,
            appSetIdScope = appSetInfo?.scope,
        )
    }
}

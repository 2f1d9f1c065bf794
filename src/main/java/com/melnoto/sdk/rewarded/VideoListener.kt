package com.melnoto.sdk.rewarded

/** How the rewarded video played. */
interface VideoListener {
    fun onVideoStarted()
    fun onVideoFinished()
    /**
     * Percent of the video played when it was closed before its end.
     */
    fun onVideoDismissed(progressPercentage: Int)
    fun onVideoSkipped()
    fun onVideoError(progressPercentage: Int)
}

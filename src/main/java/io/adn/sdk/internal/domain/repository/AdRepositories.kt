package io.adn.sdk.internal.domain.repository

// Repositories that the repository module holds for the ad jobs; their members come with the
// jobs that call them.

/** Where the SDK keeps its files. */
interface StorageRepository {
    /** The folder for downloaded ad files, created on first use. */
    fun adFilesDir(): java.io.File

    /** The OM SDK's script, when one is stored. */
    fun omidJsScript(): String?
}

interface RemoteDataRepository

interface BidFetcherRepository

interface InstallReferrerRepository

interface InstallReferrerStorage

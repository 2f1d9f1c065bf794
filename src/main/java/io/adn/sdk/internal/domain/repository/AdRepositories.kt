package io.adn.sdk.internal.domain.repository

// Repositories that the repository module holds for the ad jobs; their members come with the
// jobs that call them.

interface StorageRepository

interface RemoteDataRepository

interface BidFetcherRepository

interface InstallReferrerRepository

interface InstallReferrerStorage

package com.drarara.platform.setup

/**
 * Provides the platform status, and tells its listeners when it changes.
 */
interface IPlatformStatusProvider {
    /**
     * Read-only here; PlatformStatusProvider adds a setter that notifies listeners.
     */
    val platformStatus: PlatformStatus

    fun addPlatformStatusChangeListener(listener: IPlatformStatusChangedListener)

    fun removePlatformStatusChangeListener(listener: IPlatformStatusChangedListener)
}

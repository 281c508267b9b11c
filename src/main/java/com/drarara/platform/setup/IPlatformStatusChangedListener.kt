package com.drarara.platform.setup

/**
 * Listener of the platform status changes.
 */
interface IPlatformStatusChangedListener {
    /**
     * PlatformStatusProvider calls this on the setter's thread, for every assignment.
     */
    fun platformStatusChanged(pEvent: PlatformStatusChangedEvent)
}

package com.drarara.platform.setup

import java.util.concurrent.CopyOnWriteArrayList

/**
 * Holds the platform status; setting it tells each listener, which may remove itself while being told.
 */
class PlatformStatusProvider : IPlatformStatusProvider {
    /**
     * Copy-on-write, so listeners may remove themselves mid-notification without
     * ConcurrentModificationException.
     */
    private val listeners = CopyOnWriteArrayList<IPlatformStatusChangedListener>()

    override var platformStatus: PlatformStatus = PlatformStatus.PLATFORM_STARTING
        set(value) {
            // Set first so listeners read the new value; assigning the same value still notifies.
            field = value
            val event = PlatformStatusChangedEvent(value)
            listeners.forEach { it.platformStatusChanged(event) }
        }

    override fun addPlatformStatusChangeListener(listener: IPlatformStatusChangedListener) {
        listeners.add(listener)
    }

    override fun removePlatformStatusChangeListener(listener: IPlatformStatusChangedListener) {
        listeners.remove(listener)
    }
}

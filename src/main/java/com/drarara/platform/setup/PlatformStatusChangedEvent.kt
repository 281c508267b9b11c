package com.drarara.platform.setup

/**
 * Tells that the platform status has changed.
 *
 * @property newStatus the status that the platform now has.
 */
class PlatformStatusChangedEvent(val newStatus: PlatformStatus)

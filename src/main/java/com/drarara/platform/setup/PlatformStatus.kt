package com.drarara.platform.setup

/**
 * Status of the platform.
 */
enum class PlatformStatus {
    /**
     * Initial value; the node registry does not register the node while it holds.
     */
    PLATFORM_STARTING,
    PLATFORM_READY
}

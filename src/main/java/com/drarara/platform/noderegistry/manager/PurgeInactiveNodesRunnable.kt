package com.drarara.platform.noderegistry.manager

import com.drarara.platform.noderegistry.service.management.NodeManagementApplicationService
import org.slf4j.LoggerFactory

/**
 * Scheduled process for purging of inactive nodes from the node registry.
 *
 * @property nodeManagementApplicationService an instance of the Node Management Application Service
 */
class PurgeInactiveNodesRunnable(private val nodeManagementApplicationService: NodeManagementApplicationService) : Runnable {
    private val logger = LoggerFactory.getLogger(javaClass)

    override fun run() {
        try {
            // Exceptions are caught and logged. If one escaped, scheduleAtFixedRate would cancel
            // all later purges.
            nodeManagementApplicationService.purgeInactiveNodes()
        } catch (e: Exception) {
            logger.error("Unexpected error during PurgeInactiveNodes", e)
        }
    }
}

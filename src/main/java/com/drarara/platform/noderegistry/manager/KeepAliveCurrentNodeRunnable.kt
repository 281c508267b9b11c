package com.drarara.platform.noderegistry.manager

import com.drarara.platform.noderegistry.service.management.NodeManagementApplicationService
import org.slf4j.LoggerFactory

/**
 * Scheduled process for refreshing the status of the current node in the node registry.
 *
 * @property nodeManagementApplicationService an instance of the Node Management Application Service
 */
class KeepAliveCurrentNodeRunnable(private val nodeManagementApplicationService: NodeManagementApplicationService) : Runnable {
    private val logger = LoggerFactory.getLogger(javaClass)

    override fun run() {
        // Exceptions are caught and logged here. If one escaped, scheduleAtFixedRate would
        // suppress all later runs and the current node would stop refreshing.
        try {
            nodeManagementApplicationService.keepAliveCurrentNode()
        } catch (e: Exception) {
            logger.error("Unexpected error during KeepAliveCurrentNode", e)
        }
    }
}

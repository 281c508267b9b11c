/*
 * Checks that the NodeRegistryConfigSupport getters read the keys left by
 * afterSegment(NODEREGISTRY_CONFIG_PREFIX) and fall back to their defaults when a key is absent.
 */
package com.drarara.platform.noderegistry

import com.drarara.platform.config.ConfigurationSource
import com.drarara.platform.noderegistry.NodeRegistryConfigSupport.NODEREGISTRY_CONFIG_PREFIX
import com.drarara.platform.noderegistry.NodeRegistryConfigSupport.getConsiderNodeInactiveAfter
import com.drarara.platform.noderegistry.NodeRegistryConfigSupport.getNodeKeepAliveInterval
import com.drarara.platform.noderegistry.NodeRegistryConfigSupport.getPurgeInactiveNodesExecutionInterval
import com.drarara.platform.noderegistry.NodeRegistryConfigSupport.getPurgeInactiveNodesRetention
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class NodeRegistryConfigSupportTest {

    @Test
    fun `reads the keys under xdm_noderegistry, and their defaults where they are missing`() {
        // The bare considerNodeInactiveAfter key lacks the xdm.noderegistry. prefix, so
        // afterSegment drops it, and its getter must return the default rather than 2.
        val config = ConfigurationSource(
            mapOf("xdm.noderegistry.nodeKeepAliveInterval" to "1", "considerNodeInactiveAfter" to "2")
        ).afterSegment(NODEREGISTRY_CONFIG_PREFIX)

        assertEquals(1L, config.getNodeKeepAliveInterval())
        // The defaults are 20 for considerNodeInactiveAfter, 360 for
        // purgeInactiveNodesExecutionInterval and 1440 for purgeInactiveNodesRetention.
        assertEquals(20L, config.getConsiderNodeInactiveAfter())
        assertEquals(360L, config.getPurgeInactiveNodesExecutionInterval())
        assertEquals(1440L, config.getPurgeInactiveNodesRetention())
    }
}

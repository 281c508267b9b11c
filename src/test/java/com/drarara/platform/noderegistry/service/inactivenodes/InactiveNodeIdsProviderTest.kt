/*
 * Checks that InactiveNodeIdsProvider returns the ids of nodes whose last alive date is older than
 * considerNodeInactiveAfter minutes, against a freshly recreated PostgreSQL table.
 */
package com.drarara.platform.noderegistry.service.inactivenodes

import com.drarara.commons.util.time.CurrentDateProvider
import com.drarara.platform.config.ConfigurationSource
import com.drarara.platform.noderegistry.TestDatabase
import com.drarara.platform.noderegistry.adapter.persistence.JdbcNodeRepository
import com.drarara.platform.noderegistry.minutesAgo
import com.drarara.platform.noderegistry.model.Node
import java.util.UUID
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.springframework.jdbc.datasource.DataSourceTransactionManager

class InactiveNodeIdsProviderTest {

  @Test
  fun `lists the nodes not alive for longer than considerNodeInactiveAfter`() {
    val dataSource = TestDatabase.POSTGRESQL.dataSourceWithNewTable()
    val nodeRepository = JdbcNodeRepository(dataSource)
    // 11 minutes lies past the 10-minute threshold and 9 does not, so only this node is expected;
    // the 1-minute margins keep the slow test clear of the boundary.
    val inactive = Node(UUID.randomUUID(), minutesAgo(11))
    nodeRepository.insert(inactive)
    nodeRepository.insert(Node(UUID.randomUUID(), minutesAgo(9)))

    // The configuration keeps the full xdm.noderegistry. key, so the provider is expected to
    // narrow the segment itself.
    val provider = InactiveNodeIdsProvider(
      DataSourceTransactionManager(dataSource), nodeRepository,
      ConfigurationSource(mapOf("xdm.noderegistry.considerNodeInactiveAfter" to "10")), CurrentDateProvider()
    )

    // Ids come back as strings of the UUID.
    assertEquals(listOf(inactive.nodeId.toString()), provider.inactiveNodeIds())
  }
}

/*
 * Exercises NodeManagementApplicationService against a freshly recreated PostgreSQL table, with
 * considerNodeInactiveAfter set to 10 and purgeInactiveNodesRetention to 50. The tests check that
 * registering stores the current node with the present date, that keep-alive only refreshes a node
 * that already exists, and where the purge draws its cutoff. CurrentNodeId is global, so each
 * instance resets it so that no node from an earlier test shares the id.
 */
package com.drarara.platform.noderegistry.service.management

import com.drarara.commons.util.time.CurrentDateProvider
import com.drarara.platform.config.ConfigurationSource
import com.drarara.platform.noderegistry.TestDatabase
import com.drarara.platform.noderegistry.adapter.persistence.JdbcNodeRepository
import com.drarara.platform.noderegistry.minutesAgo
import com.drarara.platform.noderegistry.model.CurrentNodeId
import com.drarara.platform.noderegistry.model.Node
import java.util.Date
import java.util.UUID
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.springframework.jdbc.datasource.DataSourceTransactionManager

class NodeManagementApplicationServiceTest {
  private val dataSource = TestDatabase.POSTGRESQL.dataSourceWithNewTable()
  private val nodeRepository = JdbcNodeRepository(dataSource)
  private val service = NodeManagementApplicationService(
    DataSourceTransactionManager(dataSource), nodeRepository, CurrentDateProvider(),
    ConfigurationSource(mapOf("xdm.noderegistry.considerNodeInactiveAfter" to "10", "xdm.noderegistry.purgeInactiveNodesRetention" to "50"))
  )

  init {
    CurrentNodeId.reset()
  }

  /**
   * Looks up the current node by its id string; null when it was never stored.
   */
  private fun currentNode() = nodeRepository.findById(CurrentNodeId.get().id)

  @Test
  fun `registers the current node with the current date`() {
    // Taken before the call so the stored date can be bounded between this moment and the
    // assertion's own Date().
    val before = Date()
    service.registerCurrentNode()

    val node = currentNode()!!
    assertEquals(CurrentNodeId.get().id, node.nodeId.toString())
    assertFalse(node.lastAliveDate.before(before) || node.lastAliveDate.after(Date()))
  }

  @Test
  fun `keeps the current node alive once it is registered`() {
    // Before registration keep-alive must not insert the node, so the lookup stays null.
    service.keepAliveCurrentNode()
    assertNull(currentNode())

    // Stored 30 minutes old so that a refresh is visible as a date no earlier than before.
    nodeRepository.insert(Node(UUID.fromString(CurrentNodeId.get().id), minutesAgo(30)))
    val before = Date()
    service.keepAliveCurrentNode()
    assertFalse(currentNode()!!.lastAliveDate.before(before))
  }

  @Test
  fun `purges the nodes inactive for longer than the retention, and only them`() {
    // The expected cutoff lies between 59 and 61 minutes, which fits 10 plus 50 equalling 60; a
    // 50-minute retention alone would also purge the 59-minute node.
    val purged = Node(UUID.randomUUID(), minutesAgo(61))
    val retained = Node(UUID.randomUUID(), minutesAgo(59))
    nodeRepository.insert(purged)
    nodeRepository.insert(retained)

    service.purgeInactiveNodes()

    assertNull(nodeRepository.findById(purged.nodeId.toString()))
    assertNotNull(nodeRepository.findById(retained.nodeId.toString()))
  }
}

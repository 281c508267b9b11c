/*
 * Wires a real management service and registry manager over a freshly recreated PostgreSQL NR_NODE
 * table with an empty configuration. Each test checks one behaviour: when the node is registered
 * relative to the platform status, which background threads run, and that the scheduled runnables
 * outlive service failures. Registry threads are found by their NodeRegistry name prefix, and work
 * done on those threads is awaited by polling.
 */
package com.drarara.platform.noderegistry.manager

import com.drarara.commons.util.time.CurrentDateProvider
import com.drarara.platform.config.ConfigurationSource
import com.drarara.platform.noderegistry.TestDatabase
import com.drarara.platform.noderegistry.adapter.persistence.JdbcNodeRepository
import com.drarara.platform.noderegistry.model.CurrentNodeId
import com.drarara.platform.noderegistry.model.Node
import com.drarara.platform.noderegistry.service.management.NodeManagementApplicationService
import com.drarara.platform.setup.PlatformStatus
import com.drarara.platform.setup.PlatformStatusProvider
import java.time.Duration
import java.util.Date
import java.util.UUID
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTimeoutPreemptively
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.springframework.jdbc.BadSqlGrammarException
import org.springframework.jdbc.core.JdbcTemplate
import org.springframework.jdbc.datasource.DataSourceTransactionManager

class NodeRegistryManagerTest {
    /**
     * A field initializer, so each test method's new instance drops and recreates the table.
     */
    private val dataSource = TestDatabase.POSTGRESQL.dataSourceWithNewTable()
    private val nodeRepository = JdbcNodeRepository(dataSource)
    /**
     * No keys, so every interval and retention takes its default.
     */
    private val config = ConfigurationSource(emptyMap())
    private val service =
        NodeManagementApplicationService(DataSourceTransactionManager(dataSource), nodeRepository, CurrentDateProvider(), config)
    private val platformStatusProvider = PlatformStatusProvider()
    private val manager = NodeRegistryManager(service, platformStatusProvider, config)

    /**
     * CurrentNodeId is global; resetting it gives each test a node id no earlier test has
     * registered.
     */
    init {
        CurrentNodeId.reset()
    }

    private fun currentNode() = nodeRepository.findById(CurrentNodeId.get().id)

    /**
     * Sorted so the comparison does not depend on thread enumeration order.
     */
    private fun registryThreadNames() =
        Thread.getAllStackTraces().keys.map { it.name }.filter { it.startsWith("NodeRegistry") }.sorted()

    /**
     * Polls every 50 ms and fails, interrupting the loop, after 10 seconds.
     */
    private fun waitUntil(condition: () -> Boolean) =
        assertTimeoutPreemptively(Duration.ofSeconds(10)) { while (!condition()) Thread.sleep(50) }

    @Test
    fun `waits for the platform to be ready, then registers the node and runs its threads until stopped`() {
        // Dated at the epoch, far beyond any default retention, so the purge thread must delete
        // it.
        val deadNode = Node(UUID.randomUUID(), Date(0))
        nodeRepository.insert(deadNode)

        manager.start()
        // The setter notifies listeners even though the status is unchanged; the node must still
        // not be registered.
        platformStatusProvider.platformStatus = PlatformStatus.PLATFORM_STARTING
        assertNull(currentNode())

        platformStatusProvider.platformStatus = PlatformStatus.PLATFORM_READY
        // Checked right after the setter, whose listeners run on this thread, so registration is
        // expected to happen inside the notification.
        assertNotNull(currentNode())
        // The purge runs on a background thread, so its result is awaited instead of asserted at
        // once.
        waitUntil { nodeRepository.findById(deadNode.nodeId.toString()) == null }
        assertEquals(listOf("NodeRegistryKeepAliveThread", "NodeRegistryPurgeThread"), registryThreadNames())

        manager.stop()
        // The threads end asynchronously after stop, hence the wait.
        waitUntil { registryThreadNames().isEmpty() }
    }

    @Test
    fun `registers the node at once when the platform is already ready`() {
        // READY is set before start, so no change event reaches the manager; it must read the
        // current status when starting.
        platformStatusProvider.platformStatus = PlatformStatus.PLATFORM_READY
        manager.start()
        assertNotNull(currentNode())
        manager.stop()
        waitUntil { registryThreadNames().isEmpty() }
    }

    @Test
    fun `the scheduled runnables survive a failing service`() {
        // With the table gone every SQL statement fails; the next line confirms the service lets
        // BadSqlGrammarException through.
        JdbcTemplate(dataSource).execute("DROP TABLE NR_NODE")
        assertThrows<BadSqlGrammarException> { service.purgeInactiveNodes() }

        // Run directly on the test thread; the test passes only if neither run call throws.
        KeepAliveCurrentNodeRunnable(service).run()
        PurgeInactiveNodesRunnable(service).run()
    }
}

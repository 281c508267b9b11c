/*
 * Runs the same insert, find, update and delete round trip once for each TestDatabase, each time
 * on a freshly recreated NR_NODE table, so the UUID column handling of both databases is covered.
 */
package com.drarara.platform.noderegistry.adapter.persistence

import com.drarara.platform.noderegistry.TestDatabase
import com.drarara.platform.noderegistry.minutesAgo
import com.drarara.platform.noderegistry.model.Node
import java.util.Date
import java.util.UUID
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.params.ParameterizedTest
import org.junit.jupiter.params.provider.EnumSource

class JdbcNodeRepositoryTest {

    @ParameterizedTest
    @EnumSource(TestDatabase::class)
    fun `inserts, finds, updates and deletes nodes`(database: TestDatabase) {
        val repository = JdbcNodeRepository(database.dataSourceWithNewTable())
        val node = Node(UUID.randomUUID(), minutesAgo(5))
        val old = Node(UUID.randomUUID(), minutesAgo(60))
        repository.insert(node)
        repository.insert(old)
        // findById takes the UUID's string form, not the UUID itself.
        assertEquals(node, repository.findById(node.nodeId.toString()))

        node.lastAliveDate = Date()
        repository.update(node)
        assertEquals(node, repository.findById(node.nodeId.toString()))
        // The cutoff is exactly old's own date, yet old is expected, so a date equal to the cutoff
        // must count; node, now dated to the present, must not.
        assertEquals(listOf(old), repository.findByLastAliveDateOlderThan(old.lastAliveDate))

        repository.delete(old)
        assertNull(repository.findById(old.nodeId.toString()))
        assertEquals(node, repository.findById(node.nodeId.toString()))
        // An unknown id must give null rather than throw.
        assertNull(repository.findById(UUID.randomUUID().toString()))
    }
}

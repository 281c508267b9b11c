/*
 * Checks that CurrentNodeIdProvider returns the same id on repeated calls and a new one once the
 * shared CurrentNodeId is reset.
 */
package com.drarara.platform.noderegistry.service.currentnode

import com.drarara.platform.noderegistry.model.CurrentNodeId
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Test

class CurrentNodeIdProviderTest {

  @Test
  fun `the current node id stays the same until reset, and is new after`() {
    val provider = CurrentNodeIdProvider()
    val nodeId = provider.currentNodeId()

    assertEquals(nodeId, provider.currentNodeId())
    // Reset acts on the global CurrentNodeId, not on the provider, yet the provider must see the
    // new id.
    CurrentNodeId.reset()
    assertNotEquals(nodeId, provider.currentNodeId())
  }
}

/*
 * Stores node records, finding them by string id or by a last-alive cutoff date.
 */
package com.drarara.platform.noderegistry.model

import java.util.Date

interface NodeRepository {
  fun insert(node: Node)
  fun update(node: Node)
  fun delete(node: Node)
  fun findById(nodeId: String): Node?
  fun findByLastAliveDateOlderThan(date: Date): Collection<Node>
}

/*
 * Pairs a node's UUID with its mutable last keep-alive timestamp.
 */
package com.drarara.platform.noderegistry.model

import java.util.Date
import java.util.UUID

data class Node(
  val nodeId: UUID,
  var lastAliveDate: Date
)

package com.drarara.platform.noderegistry.service.management

import com.drarara.commons.util.lang.executeWith
import com.drarara.commons.util.time.CurrentDateProvider
import com.drarara.platform.config.ConfigurationSource
import com.drarara.platform.noderegistry.NodeRegistryConfigSupport
import com.drarara.platform.noderegistry.model.CurrentNodeId
import com.drarara.platform.noderegistry.model.Node
import com.drarara.platform.noderegistry.model.NodeRepository
import java.util.Date
import java.util.UUID
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import org.springframework.transaction.PlatformTransactionManager
import org.springframework.transaction.support.TransactionTemplate

/**
 * Node management application service, to manage the life-cycle of the nodes within the Node Registry.
 * There are three main possible actions:
 * - register the current node as alive
 * - mark the current node as still alive
 * - purge nodes that are considered having died for a long time (the duration before a node is considered dead, and the duration beyond which a dead node is purged are configuration-based (see the configuration keys `xdm.noderegistry`))
 *
 */
class NodeManagementApplicationService(
  private val platformTransactionManager: PlatformTransactionManager,
  private val nodeRepository: NodeRepository,
  private val currentDateProvider: CurrentDateProvider,
  private val rootConfig: ConfigurationSource
) {

  fun registerCurrentNode() {
    TransactionTemplate(platformTransactionManager).executeWith {
      // The string id is parsed back into a UUID. A non-UUID id would throw here and nothing would
      // be inserted.
      nodeRepository.insert(Node(UUID.fromString(CurrentNodeId.get().id), currentDateProvider.currentDate))
    }
  }

  fun keepAliveCurrentNode() {
    TransactionTemplate(platformTransactionManager).executeWith {
      // If the current node is not found, keep-alive does nothing. This happens when it was never
      // registered, was purged, or the id was reset. It does not re-register the node.
      nodeRepository.findById(CurrentNodeId.get().id)?.let { node ->
        node.lastAliveDate = currentDateProvider.currentDate
        nodeRepository.update(node)
      }
    }
  }

  fun purgeInactiveNodes() {
    val config = rootConfig.afterSegment(NodeRegistryConfigSupport.NODEREGISTRY_CONFIG_PREFIX)
    TransactionTemplate(platformTransactionManager).executeWith {
      val now = currentDateProvider.currentDate.time
      val considerNodeInactiveAfter = with(NodeRegistryConfigSupport) { config.getConsiderNodeInactiveAfter() }
      val purgeInactiveRetention = with(NodeRegistryConfigSupport) { config.getPurgeInactiveNodesRetention() }

      // Note: calculations made in milliseconds
      val purgeInactiveNodesBefore = now -
        considerNodeInactiveAfter.toDuration(DurationUnit.MINUTES).inWholeMilliseconds -
        purgeInactiveRetention.toDuration(DurationUnit.MINUTES).inWholeMilliseconds

      // The cutoff adds the retention to the inactivity delay. For example, 10 minutes inactive
      // plus 60 minutes retention deletes nodes last alive more than 70 minutes (4,200,000 ms)
      // before now.
      val purgeableNodes = nodeRepository.findByLastAliveDateOlderThan(Date(purgeInactiveNodesBefore))
      // The deletes run in the same transaction block as the lookup.
      purgeableNodes.forEach(nodeRepository::delete)
    }
  }
}

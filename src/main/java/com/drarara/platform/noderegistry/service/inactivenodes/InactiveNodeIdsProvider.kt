package com.drarara.platform.noderegistry.service.inactivenodes

import com.drarara.commons.util.lang.executeWith
import com.drarara.commons.util.time.CurrentDateProvider
import com.drarara.platform.config.ConfigurationSource
import com.drarara.platform.noderegistry.NodeRegistryConfigSupport
import com.drarara.platform.noderegistry.model.NodeRepository
import java.util.Date
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import org.springframework.transaction.PlatformTransactionManager
import org.springframework.transaction.support.TransactionTemplate

/**
 * Service to provide the list of inactive Nodes. Its behavior relies on the relevant keys of the ConfigurationSource,
 * though the segment `xdm.noderegistry` - in particular the delay after which a node is considered inactive.
 *
 * Inactive Nodes' IDs can be fetched from the return collection of the `inactiveNodeIds()` method.
 * @see NodeRegistryConfigSupport
 */
open class InactiveNodeIdsProvider(
  private val platformTransactionManager: PlatformTransactionManager,
  private val nodeRepository: NodeRepository,
  private val rootConfig: ConfigurationSource,
  private val currentDateProvider: CurrentDateProvider
) {

  /**
   * @return the list of nodeIds that are considered inactive
   */
  open fun inactiveNodeIds(): Collection<String> {
    val config = rootConfig.afterSegment(NodeRegistryConfigSupport.NODEREGISTRY_CONFIG_PREFIX)

    return TransactionTemplate(platformTransactionManager).executeWith {

      // Cutoff is now minus the configured minutes, in milliseconds. For example, with 5 minutes,
      // 300,000 ms are subtracted, so nodes last alive before 11:55 count as inactive at 12:00.
      val inactiveTime = currentDateProvider.currentDate.time - with(NodeRegistryConfigSupport) { config.getConsiderNodeInactiveAfter() }.toDuration(DurationUnit.MINUTES).inWholeMilliseconds

      // Ids are returned as UUID strings. If no node is older than the cutoff, the collection is
      // empty.
      nodeRepository.findByLastAliveDateOlderThan(Date(inactiveTime))
        .map { node -> node.nodeId.toString() }
    } as Collection<String>
  }
}

package com.drarara.platform.noderegistry.service.currentnode

import com.drarara.platform.noderegistry.model.CurrentNodeId

/**
 * A simple provider to get the current node ID
 */
open class CurrentNodeIdProvider() {

  /**
   * @return the current node ID, as a String.
   */
  open fun currentNodeId(): String {
    // Reads the shared singleton, so the value changes after CurrentNodeId.reset().
    return CurrentNodeId.get().id
  }
}

package com.drarara.platform.noderegistry.model

import java.util.UUID

/**
 * A simple provider of the current node id, to represent the internal ID of the NodeRegistry node instance for the current JVM.
 * This id is generated on the first call to `get()`, and reused until `reset()` is called.
 * Note than this node ID is generated locally, and does not represent the hostname/IP of the machine.
 */
class CurrentNodeId internal constructor(val id: String) {

  companion object {

    private var instance: CurrentNodeId? = null

    /**
     * @return the singleton.
     */
    @JvmStatic
    fun get(): CurrentNodeId {
      // A fresh random id is created only when none is held; every later call returns the same
      // instance.
      if (instance == null) {
        // The id must stay in UUID string form, because registration parses it back with
        // UUID.fromString.
        val id = UUID.randomUUID().toString()
        instance = CurrentNodeId(id)
      }

      return instance!!
    }

    @JvmStatic
    fun reset() {
      // After a reset, the next get() makes a new id, so a node registered under the old id is no
      // longer kept alive.
      instance = null
    }
  }
}

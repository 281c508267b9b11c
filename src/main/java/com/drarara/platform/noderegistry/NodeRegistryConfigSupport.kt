package com.drarara.platform.noderegistry

import com.drarara.platform.config.ConfigurationSource

/**
 * Supports access to the node registry configuration.
 */
object NodeRegistryConfigSupport {
    /** Prefix of the node registry configuration segment */
    const val NODEREGISTRY_CONFIG_PREFIX = "xdm.noderegistry"

    /** Name of the configuration entry for the node keep alive interval */
    private const val CFG_NODE_KEEP_ALIVE_INTERVAL = "nodeKeepAliveInterval"

    /** Name of the configuration entry for the inactive node delay */
    private const val CFG_CONSIDER_NODE_INACTIVE_AFTER = "considerNodeInactiveAfter"

    /**
     * Name of the configuration entry for how often the inactive node purge runs.
     * NodeRegistryManager reads it as a period in minutes.
     */
    private const val CFG_PURGE_INACTIVE_NODES_EXECUTION_INTERVAL = "purgeInactiveNodesExecutionInterval"

    /**
     * Name of the configuration entry for the inactive nodes retention.
     */
    private const val CFG_PURGE_INACTIVE_NODES_RETENTION = "purgeInactiveNodesRetention"

    /**
     * Retrieves the node alive interval configuration.
     *
     * @param [defaultValue] the default value to return if no configuration is found (5 minutes)
     *
     * @return the configured interval or the specified default value.
     */
    fun ConfigurationSource.getNodeKeepAliveInterval(defaultValue: Long = 5L): Long {
        // NodeRegistryManager uses this as a fixed-rate period in minutes, so the default 5 means
        // one refresh every 5 minutes. A zero or negative value makes scheduleAtFixedRate reject
        // the schedule.
        return this.getLongProperty(CFG_NODE_KEEP_ALIVE_INTERVAL, defaultValue)
    }

    /**
     * Retrieves the node purge execution interval in minutes configuration.
     *
     * @param [defaultValue] the default value to return if no configuration is found (6 hours)
     *
     * @return the configured interval or the specified default value.
     */
    fun ConfigurationSource.getPurgeInactiveNodesExecutionInterval(defaultValue: Long = 360L): Long {
        // The default is 360 minutes, which is 6 * 60, so one purge every 6 hours.
        return this.getLongProperty(CFG_PURGE_INACTIVE_NODES_EXECUTION_INTERVAL, defaultValue)
    }

    /**
     * Retrieves the node inactive configuration.
     *
     * @param [defaultValue] the default value to return if no configuration is found
     *
     * @return the configured inactive node time or the specified default value.
     */
    fun ConfigurationSource.getConsiderNodeInactiveAfter(defaultValue: Long = 20L): Long {
        // Keys are relative names. NodeRegistryManager reads them on
        // rootConfig.afterSegment(NODEREGISTRY_CONFIG_PREFIX).
        return this.getLongProperty(CFG_CONSIDER_NODE_INACTIVE_AFTER, defaultValue)
    }

    /**
     * Retrieves the inactive nodes retention configuration.
     *
     * @param [defaultValue] the default value to return if no configuration is found
     *
     * @return the configured inactive nodes retention or the specified default value.
     */
    fun ConfigurationSource.getPurgeInactiveNodesRetention(defaultValue: Long = 1440L): Long {
        return this.getLongProperty(CFG_PURGE_INACTIVE_NODES_RETENTION, defaultValue)
    }
}

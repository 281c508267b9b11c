/*
 * Starts the node registry from a properties file whose path is the first argument. Every key in
 * that file goes, unprefixed, into one ConfigurationSource, and the jdbc.url, jdbc.user and
 * jdbc.password keys open the DataSource. That DataSource is shared by the repository and the
 * transaction manager of the management service. The registry manager is started while the status
 * provider still says PLATFORM_STARTING and is only then switched to PLATFORM_READY. A shutdown
 * hook stops the manager when the JVM exits.
 */
package com.drarara.platform.noderegistry

import com.drarara.commons.util.time.CurrentDateProvider
import com.drarara.platform.config.ConfigurationSource
import com.drarara.platform.noderegistry.adapter.persistence.JdbcNodeRepository
import com.drarara.platform.noderegistry.manager.NodeRegistryManager
import com.drarara.platform.noderegistry.service.currentnode.CurrentNodeIdProvider
import com.drarara.platform.noderegistry.service.management.NodeManagementApplicationService
import com.drarara.platform.setup.PlatformStatus
import com.drarara.platform.setup.PlatformStatusProvider
import java.io.File
import java.util.Properties
import org.slf4j.LoggerFactory
import org.springframework.jdbc.datasource.DataSourceTransactionManager
import org.springframework.jdbc.datasource.DriverManagerDataSource

/**
 * Starts the node registry of this JVM with the settings file named by the first argument; it runs until the process is stopped.
 */
fun main(args: Array<String>) {
    val logger = LoggerFactory.getLogger("com.drarara.platform.noderegistry")
    // A missing first argument throws ArrayIndexOutOfBoundsException, and an unreadable file fails
    // here before anything starts; use closes the reader after loading.
    val settings = Properties().apply { File(args[0]).reader().use(::load) }
    // Keys keep their full names, e.g. xdm.noderegistry.considerNodeInactiveAfter; narrowing to a
    // segment is left to the code that reads them.
    val rootConfig = ConfigurationSource(settings.stringPropertyNames().associateWith(settings::getProperty))
    val dataSource = DriverManagerDataSource(
        settings.getProperty("jdbc.url"), settings.getProperty("jdbc.user"), settings.getProperty("jdbc.password")
    )
    val nodeManagementApplicationService = NodeManagementApplicationService(
        DataSourceTransactionManager(dataSource), JdbcNodeRepository(dataSource), CurrentDateProvider(), rootConfig
    )
    val platformStatusProvider = PlatformStatusProvider()
    val nodeRegistryManager = NodeRegistryManager(nodeManagementApplicationService, platformStatusProvider, rootConfig)
    // The hook runs on its own thread at JVM shutdown, so stop may come while the registry threads
    // are still working.
    Runtime.getRuntime().addShutdownHook(Thread {
        nodeRegistryManager.stop()
        logger.info("Node registry stopped")
    })
    // Start comes before the READY status so the manager can react to that change;
    // NodeRegistryManagerTest also expects registration when READY was set before start.
    nodeRegistryManager.start()
    platformStatusProvider.platformStatus = PlatformStatus.PLATFORM_READY
    logger.info("Current node id: {}", CurrentNodeIdProvider().currentNodeId())
}

/*
 * Keeps the current node registered and runs two background jobs once the platform reports
 * PLATFORM_READY. start either initializes at once or registers a one-shot status listener that
 * does so later. Initialization registers the node, then schedules a keep-alive task and a purge
 * task. Each task runs on its own single-thread scheduled executor, with an interval in minutes
 * read from the xdm.noderegistry configuration segment. A non-null schedule field marks a job as
 * running, which makes repeated initialization a no-op and lets stop tear down only what exists.
 */
package com.drarara.platform.noderegistry.manager

import com.google.common.util.concurrent.ThreadFactoryBuilder
import com.drarara.platform.config.ConfigurationSource
import com.drarara.platform.noderegistry.NodeRegistryConfigSupport.NODEREGISTRY_CONFIG_PREFIX
import com.drarara.platform.noderegistry.NodeRegistryConfigSupport.getNodeKeepAliveInterval
import com.drarara.platform.noderegistry.NodeRegistryConfigSupport.getPurgeInactiveNodesExecutionInterval
import com.drarara.platform.noderegistry.service.management.NodeManagementApplicationService
import com.drarara.platform.setup.IPlatformStatusChangedListener
import com.drarara.platform.setup.IPlatformStatusProvider
import com.drarara.platform.setup.PlatformStatus
import com.drarara.platform.setup.PlatformStatusChangedEvent
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.ThreadFactory
import java.util.concurrent.TimeUnit
import org.slf4j.LoggerFactory

/**
 * Node Registry Manager.
 *
 * @property nodeManagementApplicationService an instance of the Node Management Application Service.
 */
class NodeRegistryManager(
    private val nodeManagementApplicationService: NodeManagementApplicationService,
    private val platformStatusProvider: IPlatformStatusProvider,
    private val rootConfig: ConfigurationSource
) {

    private val logger = LoggerFactory.getLogger(javaClass)

    private var scheduledNodeKeepAliveThreadExecutor: ScheduledExecutorService? = null
    private var scheduledNodeKeepAliveThreadSchedule: ScheduledFuture<*>? = null

    private var scheduledNodePurgeThreadExecutor: ScheduledExecutorService? = null
    private var scheduledNodePurgeThreadSchedule: ScheduledFuture<*>? = null

    /**
     * May return before anything is registered. In that case registration happens later, on
     * whichever thread delivers the status event.
     */
    fun start() {
        initNodeRegistryWhenPlatformReady()
    }

    /**
     * Acts only on jobs that are already scheduled. A status listener still waiting for
     * PLATFORM_READY is not touched here.
     */
    fun stop() {
        stopScheduledNodeKeepAliveThread()
        stopScheduledNodePurgeThread()
    }

    private fun initNodeRegistryWhenPlatformReady() {
        if (platformStatusProvider.platformStatus == PlatformStatus.PLATFORM_READY) {
            logger.debug("Platform status is ready: Register current node and init scheduled keep alive and purge threads")
            initNodeRegistry()
        } else {
            logger.debug("Platform status not ready yet: Waiting for platform to be ready...")
            val listener = object : IPlatformStatusChangedListener {
                override fun platformStatusChanged(pEvent: PlatformStatusChangedEvent) {
                    if (pEvent.newStatus == PlatformStatus.PLATFORM_READY) {
                        logger.debug("Platform status is ready: Register current node and init scheduled keep alive and purge threads")
                        // The listener removes itself before initializing, so later status events
                        // cannot start the registry a second time.
                        platformStatusProvider.removePlatformStatusChangeListener(this)
                        initNodeRegistry()
                    }
                }
            }
            platformStatusProvider.addPlatformStatusChangeListener(listener)
        }
    }

    private fun initNodeRegistry() {
        // Registration runs before either job is scheduled, since both tasks start with zero
        // initial delay.
        nodeManagementApplicationService.registerCurrentNode()
        initScheduledNodeKeepAliveThread()
        initScheduledNodePurgeThread()
    }

    private fun initScheduledNodeKeepAliveThread() {
        // The null check keeps initialization idempotent: a second call leaves the existing
        // executor and schedule in place.
        if (scheduledNodeKeepAliveThreadSchedule == null) {
            val factory: ThreadFactory = ThreadFactoryBuilder()
                .setThreadFactory(Executors.defaultThreadFactory())
                .setNameFormat("NodeRegistryKeepAliveThread").build()
            scheduledNodeKeepAliveThreadExecutor = ScheduledThreadPoolExecutor(1, factory)
            // Runs at a fixed rate with zero initial delay. With the default interval of 5, the
            // first refresh runs immediately and then every 5 minutes. An interval of zero or less
            // makes scheduleAtFixedRate throw IllegalArgumentException.
            // KeepAliveCurrentNodeRunnable catches exceptions, which matters because a periodic
            // task that throws is not run again.
            scheduledNodeKeepAliveThreadSchedule = scheduledNodeKeepAliveThreadExecutor?.scheduleAtFixedRate(
                KeepAliveCurrentNodeRunnable(nodeManagementApplicationService), 0,
                rootConfig.afterSegment(NODEREGISTRY_CONFIG_PREFIX).getNodeKeepAliveInterval(), TimeUnit.MINUTES
            )
        }
    }

    private fun stopScheduledNodeKeepAliveThread() {
        if (scheduledNodeKeepAliveThreadSchedule != null) {
            // cancel(false) does not interrupt a run in progress. The shutdown below lets that run
            // finish and does not wait for it.
            scheduledNodeKeepAliveThreadSchedule?.cancel(false)
            scheduledNodeKeepAliveThreadSchedule = null

            scheduledNodeKeepAliveThreadExecutor?.shutdown()
            scheduledNodeKeepAliveThreadExecutor = null
        }
    }

    private fun initScheduledNodePurgeThread() {
        if (scheduledNodePurgeThreadSchedule == null) {
            val factory: ThreadFactory = ThreadFactoryBuilder()
                .setThreadFactory(Executors.defaultThreadFactory())
                .setNameFormat("NodeRegistryPurgeThread").build()
            scheduledNodePurgeThreadExecutor = ScheduledThreadPoolExecutor(1, factory)
            // Scheduled the same way as keep-alive, with a default interval of 360. That gives one
            // purge immediately, then one every six hours. PurgeInactiveNodesRunnable also catches
            // exceptions so that a failed purge does not end the schedule.
            scheduledNodePurgeThreadSchedule = scheduledNodePurgeThreadExecutor?.scheduleAtFixedRate(
                PurgeInactiveNodesRunnable(nodeManagementApplicationService), 0,
                rootConfig.afterSegment(NODEREGISTRY_CONFIG_PREFIX).getPurgeInactiveNodesExecutionInterval(), TimeUnit.MINUTES
            )
        }
    }

    private fun stopScheduledNodePurgeThread() {
        if (scheduledNodePurgeThreadSchedule != null) {
            // Clearing the schedule reference lets a later initScheduledNodePurgeThread call
            // create a new executor, because its guard checks this field.
            scheduledNodePurgeThreadSchedule?.cancel(false)
            scheduledNodePurgeThreadSchedule = null

            scheduledNodePurgeThreadExecutor?.shutdown()
            scheduledNodePurgeThreadExecutor = null
        }
    }
}

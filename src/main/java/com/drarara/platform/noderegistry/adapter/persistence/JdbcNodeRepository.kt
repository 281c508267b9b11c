/*
 * Persists Node records in the NR_NODE table through Spring's NamedParameterJdbcTemplate. Each
 * node's UUID is converted with the database dialect's UUID converter on the way in and on the way
 * out. Writes bind the id and the last-alive date as named parameters, and both finders share one
 * RowMapper that turns a row back into a Node. Update and delete report an affected-row count
 * other than one only through debug logging, so callers get no error when the node is missing.
 */
package com.drarara.platform.noderegistry.adapter.persistence

import com.drarara.commons.sql.meta.DBMeta
import com.drarara.commons.sql.spring.jdbc.CustomExceptionTranslatorSupport
import com.drarara.platform.noderegistry.model.Node
import com.drarara.platform.noderegistry.model.NodeRepository
import java.sql.Timestamp
import java.util.Date
import java.util.UUID
import javax.sql.DataSource
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import org.springframework.dao.EmptyResultDataAccessException
import org.springframework.jdbc.core.RowMapper
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate

class JdbcNodeRepository(private val dataSource: DataSource) : NodeRepository {
    private val logger: Logger = LoggerFactory.getLogger(javaClass)
    /**
     * The database type is looked up once, at construction, from the DataSource metadata. Its
     * dialect supplies the UUID converter used by every query and by the row mapper.
     */
    private val dbType = DBMeta.getMeta(dataSource).dbType

    companion object {
        private const val NR_NODE = "NR_NODE"
        private const val NODE_ID = "NODE_ID"
        private const val LAST_ALIVE_DATE = "LAST_ALIVE_DATE"
        private const val DATE_TS = "DATE_TS"
    }

    /**
     * This is a getter, so the template is fetched from CustomExceptionTranslatorSupport on every
     * access rather than held in a field.
     */
    private val namedParameterJdbcTemplate: NamedParameterJdbcTemplate
        get() = CustomExceptionTranslatorSupport.namedParameterJdbcTemplate(dataSource)

    override fun insert(node: Node) {
        val paramMap = mapOf(
                NODE_ID to dbType.dialect.uuidConverter().convertToDB(node.nodeId),
                LAST_ALIVE_DATE to node.lastAliveDate
        )

        namedParameterJdbcTemplate.update(
                """
            |insert into $NR_NODE (
            |    $NODE_ID,
            |    $LAST_ALIVE_DATE
            |)
            |values (
            |    :$NODE_ID,
            |    :$LAST_ALIVE_DATE
            |)
        """.trimMargin(), paramMap
        )
    }

    override fun update(node: Node) {
        val paramMap = mapOf(
                NODE_ID to dbType.dialect.uuidConverter().convertToDB(node.nodeId),
                LAST_ALIVE_DATE to node.lastAliveDate
        )

        val updated = namedParameterJdbcTemplate.update(
                """
            |update $NR_NODE
            |set $NODE_ID = :$NODE_ID,
            |    $LAST_ALIVE_DATE = :$LAST_ALIVE_DATE
            |where $NODE_ID = :$NODE_ID
        """.trimMargin(), paramMap
        )

        // Zero rows means no row with this id existed when the update ran. This is only logged,
        // not raised.
        if (updated == 0) {
            logger.debug("Node ${node.nodeId} has been concurrently changed or deleted")
        }
        if (updated > 1) {
            logger.debug("Node edition edited too many rows (${node.nodeId})", 1, updated)
        }
    }

    override fun delete(node: Node) {
        val deleted = namedParameterJdbcTemplate.update(
                """
            |delete from $NR_NODE
            |  where $NODE_ID = :$NODE_ID
            """.trimMargin(),
                mapOf(NODE_ID to dbType.dialect.uuidConverter().convertToDB(node.nodeId))
        )

        if (deleted == 0) {
            logger.debug("Node ${node.nodeId} has been concurrently changed or deleted")
        }
        if (deleted > 1) {
            logger.debug("Node deletion delete too many rows (${node.nodeId})", 1, deleted)
        }
    }

    /**
     * UUID.fromString throws IllegalArgumentException for a string that is not a UUID, before any
     * query runs. A missing row comes back as null through the catch below.
     */
    override fun findById(nodeId: String): Node? {
        return try {
            namedParameterJdbcTemplate.queryForObject(
                    """
                |select $NODE_ID, $LAST_ALIVE_DATE
                |  from $NR_NODE
                |  where $NODE_ID = :$NODE_ID
            """.trimMargin(),
                    mapOf(NODE_ID to dbType.dialect.uuidConverter().convertToDB(UUID.fromString(nodeId))),
                    rowMapper
            )

        } catch (ex: EmptyResultDataAccessException) {
            null
        }
    }

    /**
     * Both finders share this mapper. It is declared after findById, which works because the
     * lambda reads dbType only when a row is mapped.
     */
    private val rowMapper = RowMapper<Node> { rs, _ ->
        val nodeId = dbType.dialect.uuidConverter().convertFromDB(rs.getObject(NODE_ID), UUID::class.java) as UUID
        // Copies the JDBC Timestamp's millisecond value into a plain java.util.Date.
        val lastAliveDate = Date(rs.getTimestamp(LAST_ALIVE_DATE).time)
        Node(nodeId, lastAliveDate)
    }

    /**
     * The comparison is <=, so the given date is included. For example, with both dates at
     * 10:00:00 the node is returned.
     */
    override fun findByLastAliveDateOlderThan(date: Date): Collection<Node> {
        return try {
            namedParameterJdbcTemplate.query(
                    """
                |select $NODE_ID, $LAST_ALIVE_DATE
                |  from $NR_NODE
                |  where	$LAST_ALIVE_DATE <= :$DATE_TS
            """.trimMargin(),
                    mapOf(DATE_TS to Timestamp(date.time)),
                    rowMapper
            )
        } catch (ex: EmptyResultDataAccessException) {
            emptyList()
        }
    }
}

// Stand-in for the maker's commons library (com.drarara.commons), which can't be had: database metadata, called members only.
package com.drarara.commons.sql.meta

import java.util.UUID
import javax.sql.DataSource

/**
 * Metadata of the database behind a DataSource.
 *
 * @property dbType the type of the database, read from the connection's metadata.
 */
class DBMeta(val dbType: DBType) {
    companion object {
        @JvmStatic
        fun getMeta(dataSource: DataSource): DBMeta =
            dataSource.connection.use { DBMeta(DBType.valueOf(it.metaData.databaseProductName.uppercase())) }
    }
}

/**
 * The supported databases, named as their JDBC drivers name them.
 */
enum class DBType(val dialect: Dialect) {
    POSTGRESQL(Dialect(UuidConverter { it })),
    MARIADB(Dialect(UuidConverter { it.toString() }))
}

/**
 * What differs between the databases.
 */
class Dialect(private val uuidConverter: UuidConverter) {
    fun uuidConverter(): UuidConverter = uuidConverter
}

/**
 * Converts UUIDs to the type of a database's UUID column (uuid on PostgreSQL, CHAR(36) on MariaDB) and back.
 */
class UuidConverter(private val toDB: (UUID) -> Any) {
    fun convertToDB(value: UUID): Any = toDB(value)

    fun convertFromDB(value: Any, type: Class<*>): Any = type.cast(value as? UUID ?: UUID.fromString(value.toString()))
}

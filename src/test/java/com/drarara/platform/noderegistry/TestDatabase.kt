package com.drarara.platform.noderegistry

import java.util.Date
import javax.sql.DataSource
import org.springframework.core.io.ClassPathResource
import org.springframework.jdbc.core.JdbcTemplate
import org.springframework.jdbc.datasource.DriverManagerDataSource
import org.springframework.jdbc.datasource.init.ResourceDatabasePopulator

/**
 * The databases of the tests. Each is pointed at by the system properties or environment variables
 * `<name>.url`, `<name>.user` and `<name>.password` (e.g. `-Dmariadb.url=...` or `MARIADB_URL=...`), localhost by default.
 */
enum class TestDatabase(private val url: String, private val user: String) {
    POSTGRESQL("jdbc:postgresql://localhost:5432/test", "postgres"),
    MARIADB("jdbc:mariadb://localhost:3306/test", "root");

    private fun setting(key: String, defaultValue: String): String {
        val property = "${name.lowercase()}.$key"
        // For POSTGRESQL: system property postgresql.url, then env POSTGRESQL_URL, then the
        // default.
        return System.getProperty(property) ?: System.getenv(property.uppercase().replace('.', '_')) ?: defaultValue
    }

    /**
     * @return a DataSource on this database, with a new empty NR_NODE created from the shipped schema.
     */
    fun dataSourceWithNewTable(): DataSource {
        val dataSource = DriverManagerDataSource(setting("url", url), setting("user", user), setting("password", ""))
        // Dropped first so each caller starts from an empty table, whatever earlier runs left.
        JdbcTemplate(dataSource).execute("DROP TABLE IF EXISTS NR_NODE")
        // One schema file per database, e.g. schema/mariadb.sql for MARIADB.
        ResourceDatabasePopulator(ClassPathResource("schema/${name.lowercase()}.sql")).execute(dataSource)
        return dataSource
    }
}

/**
 * Example: minutesAgo(5) is 300 000 ms before the clock at call time.
 */
fun minutesAgo(minutes: Long) = Date(System.currentTimeMillis() - minutes * 60_000)

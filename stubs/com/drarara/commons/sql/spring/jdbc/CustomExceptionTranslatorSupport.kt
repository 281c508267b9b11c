// Stand-in for the maker's commons library (com.drarara.commons), which can't be had: called members only.
package com.drarara.commons.sql.spring.jdbc

import javax.sql.DataSource
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate

/**
 * Creates Spring JDBC templates on a DataSource.
 */
object CustomExceptionTranslatorSupport {
    fun namedParameterJdbcTemplate(dataSource: DataSource): NamedParameterJdbcTemplate = NamedParameterJdbcTemplate(dataSource)
}

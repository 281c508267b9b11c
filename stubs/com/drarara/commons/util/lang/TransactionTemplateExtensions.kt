// Stand-in for the maker's commons library (com.drarara.commons), which can't be had: called members only.
package com.drarara.commons.util.lang

import org.springframework.transaction.support.TransactionTemplate

/**
 * Runs [block] in a transaction of this template and returns its result.
 */
fun <T> TransactionTemplate.executeWith(block: () -> T): T? = execute { block() }

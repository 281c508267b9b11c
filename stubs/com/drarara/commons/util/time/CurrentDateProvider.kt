// Stand-in for the maker's commons library (com.drarara.commons), which can't be had: called members only.
package com.drarara.commons.util.time

import java.util.Date

/**
 * Provides the current date.
 */
class CurrentDateProvider {
    val currentDate: Date
        get() = Date()
}

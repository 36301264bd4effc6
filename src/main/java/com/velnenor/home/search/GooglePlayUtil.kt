package com.velnenor.home.search

import java.net.URLEncoder

/**
 * Creates a search query for searching google play
 *
 * Internal helper method to receive a formatted query-string for searching
 * applications on google play
 *
 * @param searchText phrase to search for
 * @return Google play search query
 */
fun formatGooglePlaySearchQuery(searchText: String): String {
    val builder = StringBuilder()
    builder.append("search?q=")
            .append(URLEncoder.encode(searchText, "UTF-8")).append("&c=apps")
    return builder.toString()
}

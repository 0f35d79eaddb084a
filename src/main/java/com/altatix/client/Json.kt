package com.altatix.client

import tools.jackson.databind.MapperFeature
import tools.jackson.databind.json.JsonMapper

/** The JSON mapper that reads build files and writes responses. */
object Json {
    // Responses keep their fields in declared order.
    val mapper: JsonMapper = JsonMapper.builder().disable(MapperFeature.SORT_PROPERTIES_ALPHABETICALLY).build()
}

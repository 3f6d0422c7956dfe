/*
 * Builds an "apps.getVkApps" request from a section id and optional paging, location and field
 * filters, then turns the JSON reply into app sections. All parameters are set once in init; parse
 * walks the "response" array in order and hands each object to AppsSection.parse.
 */
package com.vk.superapp.api.internal.requests.app

import com.vk.superapp.api.dto.app.AppsSection
import com.vk.superapp.api.internal.WebApiRequest
import org.json.JSONObject

class AppsGetVKApps(
    val sectionId: String?,
    limit: Int = 0,
    offset: Int = 0,
    location: Location = Location(lat = 0.0, lon = 0.0),
    unauthorized: Boolean = false,
    appFields: List<String>? = null
) : WebApiRequest<List<AppsSection>>("apps.getVkApps") {

    init {
        param("section_id", sectionId)
        setAnonymous(unauthorized)
        // Paging is sent only when limit is nonzero, so with limit 0 the offset is dropped even if
        // set.
        if (limit != 0) {
            param("count", limit)
            param("offset", offset)
        }
        // Zero means "no location": a point such as (0.0, 30.5) sends neither coordinate.
        if (location.lat != 0.0 && location.lon != 0.0) {
            param("latitude", location.lat.toString())
            param("longitude", location.lon.toString())
        }
        appFields?.let { param("app_fields", it) }
    }

    data class Location(
        val lat: Double,
        val lon: Double
    )

    override fun parse(responseJson: JSONObject): List<AppsSection> {
        val appsArray = ArrayList<AppsSection>()
        val responseArray = responseJson.getJSONArray("response")
        for (i in 0 until responseArray.length()) {
            val section = responseArray.getJSONObject(i)
            appsArray.add(AppsSection.parse(section))
        }
        return appsArray
    }
}

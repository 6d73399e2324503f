/*
 * Holds the API endpoint addresses as compile-time constants shared across the app.
 */
package com.valterix.app

object ApiConfig {
    const val APP_VERSION_URL = "https://api.service.example/api/app-version"
    const val BASE_URL = "https://api.service.example/api"
}

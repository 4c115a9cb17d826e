/*
 * Raised as an IOException so it surfaces through the normal network-failure path.
 */
package com.welmenix.manager26.data.api

import java.io.IOException

class InvalidApiResponseException : IOException("API returned HTML/PHP instead of JSON")

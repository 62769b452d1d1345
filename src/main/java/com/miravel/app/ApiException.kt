/*
 * Error carrying a message and HTTP status from ApiClient requests.
 */
package com.miravel.app

class ApiException(message: String, val statusCode: Int) : Exception(message)

package com.npaw.shared.core

/** How an event travels to the collector: GET puts its params in the query, POST in a form body. */
enum class HttpMethod {
    GET,
    POST
}

/*
 * Extension predicates that classify an Android Uri by its host, scheme or path, mostly comparing
 * case-insensitively. Host checks read their expected values from Config.instance at call time. A
 * missing host, scheme or path makes every predicate return false.
 */
package se.tv4.fotbollskanalen.extensions.uri

import android.net.Uri

import se.tv4.fotbollskanalen.utils.Config

fun Uri.isSvenskaSpelInBrowser(): Boolean =
    host?.equals(Config.instance.mainHost, true) == true
            && path?.startsWith("/svenska-spel/", true) == true

fun Uri.isStryktipset(): Boolean {
    // Matches five fixed post paths under /api/svenskaspel/, and only on the main host.
    return host?.equals(Config.instance.mainHost, true) == true && (
        path?.startsWith("/api/svenskaspel/stryktipset/post", true) == true
            || path?.startsWith("/api/svenskaspel/europatipset/post", true) == true
            || path?.startsWith("/api/svenskaspel/topptipset/post", true) == true
            || path?.startsWith("/api/svenskaspel/topptipsetstryket/post", true) == true
            || path?.startsWith("/api/svenskaspel/topptipseteuropa/post", true) == true
        )
}

/**
 * Exact, case-sensitive comparison, unlike the mailto and tel checks.
 */
fun Uri.isHttpScheme(): Boolean = scheme == "https" || scheme == "http"

fun Uri.isDisqus(): Boolean =
    host?.equals("disqus.com", true) == true

fun Uri.isDisqusRedirect(): Boolean =
    host?.equals("disq.us", true) == true

/**
 * Uses contains, so any subdomain of ifragasatt.se also matches.
 */
fun Uri.isIfragasatt(): Boolean =
    host?.contains("ifragasatt.se", true) == true

fun Uri.isIfragasattBankID(): Boolean =
    host?.contains("signicat.com", true) == true

fun Uri.isInteralWeb(): Boolean =
    host?.equals(Config.instance.webHost, true) == true
            || host?.equals(Config.instance.hostName, true) == true

/**
 * A null host gives null == false, which is false, so a host-less Uri counts as neither internal
 * nor external web.
 */
fun Uri.isExternalWeb(): Boolean =
    host?.contains(Config.instance.hostName, true) == false

fun Uri.isMailTo(): Boolean =
    scheme?.equals("mailto", true) == true

fun Uri.isTelephone(): Boolean =
    scheme?.equals("tel", true) == true

/**
 * Only the path suffix is tested, so a query string after the file name does not affect the
 * result.
 */
fun Uri.isImage(): Boolean {
    return (path?.endsWith(".png", true) == true
            || path?.endsWith(".jpg", true) == true
            || path?.endsWith(".jpeg", true) == true)
}

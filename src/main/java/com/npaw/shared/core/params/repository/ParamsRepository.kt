package com.npaw.shared.core.params.repository

interface ParamsRepository {
    fun refreshProviders()

    fun destroy()

    fun getParams(params: List<String>, extraParams: Map<String, String> = emptyMap()): Map<String, String>

    fun getParam(param: String): Any?
}

/** Gives the objects whose [com.npaw.shared.core.params.Param] getters provide the params. */
fun interface ParamsProviders {
    fun getProviders(): List<Any>
}

/** Orders the providers of one param by priority, highest first. */
internal class ParamsRepositoryImplRefreshProvidersComparatorClosure : Comparator<com.npaw.shared.core.params.Provider> {
    override fun compare(
        a: com.npaw.shared.core.params.Provider,
        b: com.npaw.shared.core.params.Provider
    ): Int = b.annotation.priority.compareTo(a.annotation.priority)
}

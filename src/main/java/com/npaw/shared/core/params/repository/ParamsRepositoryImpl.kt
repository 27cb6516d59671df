/*
 * Maps param keys to annotated getter methods found by reflection on provider objects, then calls
 * those getters to resolve values. refreshProviders takes the objects from paramsProviders, finds
 * every method carrying a Param annotation and groups one Provider per method under the
 * annotation's key, sorted with a comparator. getParams and getParam read the current map and use
 * the first provider in that order that returns a non-null value. Both refresh and destroy replace
 * whole fields rather than editing them, and after destroy any later refresh does nothing.
 */
package com.npaw.shared.core.params.repository

import com.npaw.shared.core.params.Param
import com.npaw.shared.core.params.Provider
import com.npaw.shared.extensions.Log
import com.npaw.shared.extensions.Logger
import com.npaw.shared.utils.StringUtils
import java.lang.reflect.Method
import java.util.Collections
import java.util.concurrent.atomic.AtomicBoolean

open class ParamsRepositoryImpl(
    private val paramsProviders: ParamsProviders,
    private val logger: Logger = Log.core,
    private val stringUtils: StringUtils
) : ParamsRepository {
    /**
     * Lookups read this without locking, so it is only reassigned to a fully built map and never
     * edited in place.
     */
    private var providerParamsMap: Map<String, List<Provider>> = HashMap()
    private var providers: List<Any> = ArrayList()
    /**
     * Nothing resets this, so once destroy runs, refreshProviders becomes a no-op for good.
     */
    private val destroyed = AtomicBoolean(false)

    init {
        initProviders()
    }

    private fun initProviders() {
        refreshProviders()
    }

    @Synchronized
    override fun refreshProviders() {
        if (destroyed.get()) {
            return
        }

        // Filled locally and assigned only at the end, so a lookup during a refresh uses either
        // the old map or the complete new one.
        val mutableProviderParamsMap = hashMapOf<String, MutableList<Provider>>()
        val psd = mutableListOf<Any>()
        psd.addAll(paramsProviders.getProviders())
        psd.forEach {
            registerProvider(it, mutableProviderParamsMap)
        }

        // The order set here is the precedence that getParams and getParam follow when several
        // providers share a key.
        val comparator = ParamsRepositoryImplRefreshProvidersComparatorClosure()
        for (params in mutableProviderParamsMap) {
            Collections.sort(params.value, comparator)
        }
        providers = psd
        providerParamsMap = mutableProviderParamsMap
    }

    @Synchronized
    override fun destroy() {
        // getAndSet lets only the first destroy call clear the fields.
        if (destroyed.getAndSet(true)) {
            return
        }
        providers = emptyList()
        // We don't want to change value at runtime.
        providerParamsMap = Collections.unmodifiableMap(HashMap<String, List<Provider>>())
    }

    private fun registerProvider(
        provider: Any,
        mutableProviderParamsMap: java.util.HashMap<String, MutableList<Provider>>
    ) {
        // One provider can register under several keys. An override and the superclass method it
        // replaces are scanned separately, so both can be registered.
        val methods = getAllMethods(provider::class.java)
        for (method in methods) {
            val paramAnnotation = findParamAnnotation(method)
            if (paramAnnotation != null) {
                val param = paramAnnotation.key

                val params = mutableProviderParamsMap.getOrPut(param) {
                    mutableListOf()
                }

                val paramProvider = Provider(
                    paramAnnotation,
                    method,
                    provider)

                params.add(paramProvider)
            }
        }
    }

    /**
     * Unknown keys are skipped. Example: providers for "a" return null, then 5, giving {"a":
     * stringUtils.toString(5)}.
     */
    override fun getParams(params: List<String>, extraParams: Map<String, String>): Map<String, String> {
        val resolvedParams = hashMapOf<String, String>()

        for (param in params) {
            val paramProviders = providerParamsMap[param] ?: continue

            for (paramProvider in paramProviders) {
                // A provider that returns null or throws lets the next one in order try.
                if (resolvedParams.containsKey(param)) break
                try {
                    // Called with no arguments; any failure, including a method that needs
                    // arguments, is logged instead of thrown.
                    val result = paramProvider.method.invoke(paramProvider.provider)

                    if (result != null) {
                        resolvedParams[paramProvider.annotation.key] = stringUtils.toString(result)
                    }
                } catch (e: Exception) {
                    logger.warn("Error getting param:$param ${e.message}")
                }
            }
        }
        // Added last, so caller-supplied values replace resolved values for the same key.
        resolvedParams.putAll(extraParams)

        return resolvedParams
    }

    /**
     * Returns the raw, unconverted value, or null when the key is unknown or no provider yields a
     * non-null value.
     */
    override fun getParam(param: String): Any? {
        return providerParamsMap[param]?.let {
            var result: Any? = null
            for (paramProvider in it) {
                if (result != null) break
                try {
                    result = paramProvider.method.invoke(paramProvider.provider)
                } catch (e: Exception) {
                    logger.warn("Error getting param:$param ${e.message}")
                }
            }

            result
        }
    }

    /**
     * Gathers methods of every visibility from the class and each superclass, stopping before
     * Object. Interface methods are not collected here.
     */
    private fun getAllMethods(clazz: Class<*>): List<Method> {
        val result = mutableListOf(*clazz.declaredMethods)

        var superClass = clazz.superclass
        while (superClass != null && superClass != Any::class.java) {
            try {
                result.addAll(superClass.declaredMethods)
            } catch (e: SecurityException) {
                // Returns the methods gathered so far.
                return result
            }

            superClass = superClass.superclass
        }

        return result
    }

    /**
     * Checks the method itself first, then a public method with the same signature in the direct
     * superclass, then in each directly implemented interface. The first annotation found wins.
     */
    private fun findParamAnnotation(method: Method): Param? {
        method.getAnnotation(Param::class.java)?.let { return it }

        val superClass = method.declaringClass.superclass
        if (superClass != null && superClass != Any::class.java) {
            try {
                superClass.getMethod(method.name, *method.parameterTypes)
                    .getAnnotation(Param::class.java)?.let { return it }
            } catch (e: NoSuchMethodException) { }
        }

        val classInterfaces = method.declaringClass.interfaces
        for (classInterface in classInterfaces) {
            try {
                classInterface.getMethod(method.name, *method.parameterTypes)
                    .getAnnotation(Param::class.java)?.let { return it }
            } catch (e: NoSuchMethodException) { }
        }

        return null
    }
}

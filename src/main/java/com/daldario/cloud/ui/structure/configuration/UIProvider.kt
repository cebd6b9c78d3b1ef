package com.daldario.cloud.ui.structure.configuration

/**
 * Builds a part of the chat screen through a factory ([F]) and configures its adapter ([A]) for the
 * data it shows ([M]). An adapter passes the SDK's base config, then the host's config
 * (setConfigure), then customize; a step that gives null keeps the adapter as it was.
 */
abstract class UIProvider<F, A, M> {
    abstract var overrideFactory: F

    /**
     * The last step: [configure] builds an adapter before any element is shown, so it gives no
     * model; a holder that shows elements (the incoming bubbles') gives each element's model.
     */
    open var customize: (A, M?) -> A? = { adapter, _ -> adapter }

    private var baseConfig: ((A) -> A?)? = null
    private var userConfig: ((A) -> A?)? = null

    fun setBaseConfig(config: ((A) -> A?)?) {
        baseConfig = config
    }

    fun setConfigure(config: ((A) -> A?)?) {
        userConfig = config
    }

    @get:JvmName("configure")
    val configure: (A) -> A?
        get() = { adapter ->
            val base = baseConfig?.invoke(adapter) ?: adapter
            val user = userConfig?.invoke(base) ?: base
            customize(user, null) ?: user
        }

    fun getConfigure(): (A) -> A? = configure
}

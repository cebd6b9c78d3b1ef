package com.daldario.cloud.ui.structure.configuration

import android.content.Context
import com.daldario.cloud.ui.views.adapters.ReadmoreAdapter

/**
 * How long incoming texts are shortened: from threshold characters on (none by default).
 */
class ReadmoreUIProvider(context: Context) : UIProvider<Unit, ReadmoreAdapter, Unit>() {
    override var overrideFactory: Unit = Unit

    val readmoreConfig = ReadmoreConfig()

    class ReadmoreConfig {
        var threshold: Int? = UiConfigurations.FeaturesDefaults.getDefault("ReadmoreThreshold") as Int?
    }
}

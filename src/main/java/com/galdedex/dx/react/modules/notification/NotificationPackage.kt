/*
 * Gives React Native a new NotificationModule, built with the context it passes, each time it asks
 * for native modules. The empty view-manager list means no native UI components are exposed.
 */
package com.galdedex.dx.react.modules.notification

import android.view.View

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ReactShadowNode
import com.facebook.react.uimanager.ViewManager

/**
 * Registers NotificationModule with React Native. It provides native methods only.
 */
class NotificationPackage : ReactPackage {
    override fun createNativeModules(reactContext: ReactApplicationContext): MutableList<NativeModule> =
        mutableListOf(NotificationModule(reactContext))

    /**
     * An empty but mutable list, as the interface's return type requires.
     */
    override fun createViewManagers(reactContext: ReactApplicationContext): MutableList<ViewManager<View, ReactShadowNode<*>>> =
        mutableListOf()
}

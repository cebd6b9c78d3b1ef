/*
 * Stand-in for instabug-reactnative's RNInstabugReactnativePackage and its Builder (the Instabug
 * SDK it would start is not served here): only the members MainApplication calls. The settings
 * change nothing and the package adds no native modules.
 */
package com.instabug.reactlibrary;

import android.app.Application;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Collections;
import java.util.List;

public class RNInstabugReactnativePackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }

    public static class Builder {
        public Builder(String token, Application application) {
        }

        public Builder setInvocationEvent(String... invocationEvents) {
            return this;
        }

        public Builder setPrimaryColor(String primaryColor) {
            return this;
        }

        public Builder setFloatingEdge(String floatingEdge) {
            return this;
        }

        public Builder setFloatingButtonOffsetFromTop(int offset) {
            return this;
        }

        public RNInstabugReactnativePackage build() {
            return new RNInstabugReactnativePackage();
        }
    }
}

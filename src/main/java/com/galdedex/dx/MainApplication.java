/*
 * Android Application entry point that supplies the React Native host and runs start-up setup. The
 * host lives in one field created with the application. It serves the autolinked packages plus
 * three added by hand, runs on Hermes, keeps the old architecture and turns developer support off.
 * onCreate runs the Dynatrace callback, then the superclass, then the empty Flipper hook, native
 * loader init, the Instabug builder and the Marketing Cloud initializer, in that order.
 */
package com.galdedex.dx;

import android.app.Application;

import com.dynatrace.android.callback.Callback;
import com.facebook.react.PackageList;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.defaults.DefaultReactNativeHost;
import com.facebook.soloader.SoLoader;
import com.instabug.reactlibrary.RNInstabugReactnativePackage;
import com.galdedex.dx.configuration.BridgeConfig;
import com.galdedex.dx.react.modules.emailLauncher.EmailLauncherPackage;
import com.galdedex.dx.react.modules.daldarioCloud.DaldarioCloudPackage;
import com.galdedex.dx.react.modules.notification.NotificationPackage;

import java.util.List;

public class MainApplication extends Application implements ReactApplication {
    public static final String AUTHORITY = "com.galdedex.dx.cuprumapp.provider";

    private final ReactNativeHost mReactNativeHost =
            new DefaultReactNativeHost(this) {
                @Override
                protected List<ReactPackage> getPackages() {
                    // The manual packages are appended to the autolinked list, so they are
                    // registered after every autolinked package.
                    @SuppressWarnings("UnnecessaryLocalVariable")
                    List<ReactPackage> packages = new PackageList(this).getPackages();
                    // Packages that are not autolinked are added manually here.
                    packages.add(new EmailLauncherPackage());
                    packages.add(new NotificationPackage());
                    packages.add(new DaldarioCloudPackage());

                    return packages;
                }

                @Override
                protected Boolean isHermesEnabled() {
                    return true;
                }

                @Override
                protected String getJSMainModuleName() {
                    // Name of the entry module the JS bundle is built from.
                    return "index";
                }

                @Override
                public boolean getUseDeveloperSupport() {
                    // False makes React Native load the packaged JS bundle instead of connecting
                    // to a development server, and the dev menu is not offered.
                    return false;
                }

                @Override
                protected boolean isNewArchEnabled() {
                    // Keeps the legacy bridge, so Fabric and TurboModules stay off.
                    return false;
                }
            };

    @Override
    public ReactNativeHost getReactNativeHost() {
        return mReactNativeHost;
    }

    @Override
    public void onCreate() {
        Callback.onCreate(this);
        super.onCreate();
        ReactNativeFlipper.initializeFlipper(this, getReactNativeHost().getReactInstanceManager());
        // SoLoader must be initialised before React Native loads its native libraries. The second
        // argument turns off exopackage loading of native code.
        SoLoader.init(this, /* native exopackage */ false);
        // Include the bridge instabug config
        getInstabugPackage();
        // Initialize Marketing Cloud SDK
        setMarketingCloudSDK();
    }

    /**
     * Builds the Instabug package with the API key decoded by BridgeConfig. It is invoked by
     * shaking the device, uses a blue primary colour, and places the floating button on the left
     * edge, 250 from the top.
     */
    private ReactPackage getInstabugPackage() {
        return new RNInstabugReactnativePackage
                .Builder(BridgeConfig.instabugApiKey(), this)
                .setInvocationEvent("shake")
                .setPrimaryColor("#1D82DC")  //Blue primary color
                .setFloatingEdge("left")
                .setFloatingButtonOffsetFromTop(250)
                .build();
    }

    /**
     * Package-private. It hands this Application to the Marketing Cloud SDK's companion
     * initializer.
     */
    void setMarketingCloudSDK() {
        MarketingCloudSDK.Companion.initializeSDK(this);
    }
}

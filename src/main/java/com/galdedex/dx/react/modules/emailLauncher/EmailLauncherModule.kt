/*
 * Exposes the React Native method openEmailClient, under the module name EmailLauncher, which
 * opens a chooser of installed email apps. It asks PackageManager which activities handle a mailto
 * SENDTO intent and replaces each with its package's launch intent, one per package. The chooser
 * therefore opens the apps themselves, not a compose screen. The promise resolves once the chooser
 * is started and rejects on any exception.
 */
package com.galdedex.dx.react.modules.emailLauncher

import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Parcelable

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

class EmailLauncherModule(reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

    @ReactMethod
    fun openEmailClient(promise: Promise) {
        try {
            val intentList: MutableList<Intent> = ArrayList()
            // The address only serves to build the query intent; none of the launched intents
            // carries it.
            val email = "someone@mail.example"
            val intent = Intent(
                Intent.ACTION_SENDTO, Uri.fromParts(
                    "mailto", email, null
                )
            )

            val pm: PackageManager = reactApplicationContext.applicationContext.packageManager
            val resolveInfoList: List<ResolveInfo> =
                pm.queryIntentActivities(intent, 0)
            // With no mailto handler this throws without a message, so the rejection gets a null
            // code.
            if (resolveInfoList.isEmpty()) throw RuntimeException()

            for (resInfo in resolveInfoList) {
                val packageName = resInfo.activityInfo.packageName
                // Packages without a launcher activity are skipped.
                val launchIntent = pm.getLaunchIntentForPackage(packageName)
                    ?: continue
                launchIntent.setPackage(packageName)
                if (!containsPackageName(
                        intentList,
                        packageName
                    )
                ) intentList.add(launchIntent)
            }

            // The chooser's own target is an empty Intent, so its entries come from
            // EXTRA_INITIAL_INTENTS.
            val mainIntent: Intent = Intent.createChooser(
                Intent(),
                "Escoge como abrir tu correo"
            )
            val initialIntents = arrayOfNulls<Parcelable>(intentList.size)
            for (i in initialIntents.indices) {
                initialIntents[i] = intentList[i]
            }
            mainIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, initialIntents)
            // NEW_TASK is needed because the chooser is started from an application context, not
            // an activity.
            mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            reactApplicationContext.startActivity(mainIntent)
            promise.resolve(null)
        } catch (e: Exception) {
            promise.reject(e.message, e)
        }
    }

    /**
     * Linear scan comparing package names without regard to case.
     */
    fun containsPackageName(
        list: List<Intent>,
        packageName: String
    ): Boolean {
        for (intent in list) if (packageName.equals(
                intent.getPackage(),
                ignoreCase = true
            )
        ) return true
        return false
    }

    override fun getName(): String {
        return "EmailLauncher"
    }
}

/*
 * Supplies configuration strings to native setup code. Each public getter takes a Base64-encoded
 * constant from a private getter and returns it decoded. Getters that take a flavor return the
 * production value only when the flavor equals "prod", ignoring case, and the QA value otherwise.
 * The remaining getters return one value for every flavor.
 */
package com.galdedex.dx.configuration;

import android.util.Base64;

public class BridgeConfig {

    public static String instabugApiKey() {
        return decodeBase64(getInstabugApiKey());
    }

    public static String marketingCloudApplicationId(String flavor) {
        // Example: "PROD" or "prod" selects the production id. "qa", "" or null selects the QA id,
        // because equalsIgnoreCase returns false for a null argument instead of throwing.
        return decodeBase64("prod".equalsIgnoreCase(flavor) ? getMarketingCloudApplicationId() : getQAMarketingCloudApplicationId());
    }

    public static String marketingCloudAccessToken(String flavor) {
        return decodeBase64("prod".equalsIgnoreCase(flavor) ? getMarketingCloudAccessToken() : getQAMarketingCloudAccessToken());
    }

    /**
     * The sender id, MID and domain have no QA variant, so every caller gets the same value
     * whatever flavor it runs.
     */
    public static String marketingCloudSenderId() {
        return decodeBase64(getMarketingCloudSenderId());
    }

    public static String marketingCloudMid() {
        return decodeBase64(getMarketingCloudMid());
    }

    public static String analyticsTrackingId(String flavor) {
        return decodeBase64("prod".equalsIgnoreCase(flavor) ? getProdAnalyticsTrackingId() : getQAAnalyticsTrackingId());
    }

    public static String daldarioCloudDeploymentID(String flavor) {
        return decodeBase64("prod".equalsIgnoreCase(flavor) ? getDaldarioDeploymentID() : getQADaldarioDeploymentId());
    }

    public static String daldarioCloudDomain() {
        return decodeBase64(getDaldarioDomain());
    }

    //Get Methods
    private static String getInstabugApiKey() {
        return "NTg2ZjljYTIzOGU4ZGY5MWI5NjU3MjU1NzljNjI5OTQ=";
    }

    private static String getMarketingCloudApplicationId() {
        return "ZjE1OGZiMTQtYWI3My00NmVlLWI0NDUtMDc1NDU1NTgyYTA4";
    }

    private static String getMarketingCloudAccessToken() {
        return "c3I0OWptajIycGs0OWJrYThudmt2aGVh";
    }

    private static String getMarketingCloudSenderId() {
        return "MzY0NTk0MDMyMjAy";
    }

    private static String getMarketingCloudMid() {
        return "NzMwNDU4Nw==";
    }

    private static String getProdAnalyticsTrackingId() {
        return "VUEtMTIxMTc4ODk0LTE=";
    }

    private static String getQAAnalyticsTrackingId() {
        return "VUEtMTIwMTU3NjgyLTE=";
    }

    private static String getQAMarketingCloudApplicationId() {
        return "YzI3YjZiMTMtNjM2MC00NGJlLWEwNTItMTRmMjdiYjM1MGFj";
    }

    private static String getQAMarketingCloudAccessToken() {
        return "WFZBbUxhS3Zlc3RzbWRLZWlydFM4alFQ";
    }

    private static String getDaldarioDeploymentID() {
        return "YTIyMGU0MWItNWIzYy00N2M1LThjMGItMzhjOGZhMDg2NzQ1";
    }

    private static String getDaldarioDomain() {
        return "bXlwdXJlY2xvdWQuY29t";
    }

    private static String getQADaldarioDeploymentId() {
        return "ZWZmYjY0NDMtMzdkYy00ZDg0LWFlM2YtNWFkNTVlZjM5NmRm";
    }

    /**
     * With Base64.DEFAULT, padded input is accepted and line breaks are ignored. Malformed input
     * makes Base64.decode throw IllegalArgumentException. The decoded bytes become a String in the
     * platform default charset, which is UTF-8 on Android.
     */
    private static String decodeBase64(String text) {
        return new String(Base64.decode(text, Base64.DEFAULT));
    }
}

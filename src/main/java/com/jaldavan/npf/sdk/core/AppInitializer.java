package com.jaldavan.npf.sdk.core;

import android.app.Application;

/**
 * Keeps the application for the SDK.
 */
public final class AppInitializer {

    public static final Companion Companion = new Companion();

    private static Application application;

    public static final class Companion {

        private Companion() {
        }

        /**
         * Only the first call keeps its application.
         */
        public final synchronized void init(Application app) {
            if (application == null) {
                application = app;
            }
        }
    }
}

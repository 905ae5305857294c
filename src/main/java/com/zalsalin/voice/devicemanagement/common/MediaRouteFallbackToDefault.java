/*
 * Pins live audio output to the default media route. startObserving registers a callback and
 * corrects the route at once. From then on, the callback reselects the default whenever a route is
 * selected, added or changed, until stopObserving removes it. Both calls are synchronized and
 * guarded by mObserving, so a repeated call does nothing.
 */
package com.zalsalin.voice.devicemanagement.common;

import android.content.Context;
import android.media.MediaRouter;
import android.support.annotation.NonNull;

import com.zalsalin.voice.devicemanagement.NLog;

import java.util.Objects;

/**
 * While observing, keeps the live audio media route on the default route: whenever another route
 * is selected, added or changed, the default route is selected again.
 */
public class MediaRouteFallbackToDefault {

    private static final String TAG = "MediaRouteFallbackToDefault";

    private final NLog mLog;
    private final MediaRouter mMediaRouter;
    /**
     * Read and written only under the instance lock; it keeps a second start from adding the
     * callback twice.
     */
    private boolean mObserving = false;

    private final MediaRouter.Callback mCallback = new MediaRouter.SimpleCallback() {
        @Override
        public void onRouteSelected(MediaRouter router, int type, MediaRouter.RouteInfo info) {
            fallbackToDefault();
        }

        @Override
        public void onRouteAdded(MediaRouter router, MediaRouter.RouteInfo info) {
            fallbackToDefault();
        }

        @Override
        public void onRouteChanged(MediaRouter router, MediaRouter.RouteInfo info) {
            fallbackToDefault();
        }
    };

    public MediaRouteFallbackToDefault(@NonNull Context context, @NonNull NLog logger) {
        mLog = Objects.requireNonNull(logger);
        mMediaRouter = (MediaRouter) context.getSystemService(Context.MEDIA_ROUTER_SERVICE);
    }

    public synchronized void startObserving() {
        if (mObserving) {
            return;
        }
        mObserving = true;
        mMediaRouter.addCallback(MediaRouter.ROUTE_TYPE_LIVE_AUDIO, mCallback);
        // Corrects a route that was selected before observing began, since the callback fires only
        // on later changes.
        fallbackToDefault();
    }

    public synchronized void stopObserving() {
        if (!mObserving) {
            return;
        }
        mObserving = false;
        mMediaRouter.removeCallback(mCallback);
    }

    private void fallbackToDefault() {
        MediaRouter.RouteInfo defaultRoute = mMediaRouter.getDefaultRoute();
        MediaRouter.RouteInfo selectedRoute = mMediaRouter.getSelectedRoute(MediaRouter.ROUTE_TYPE_LIVE_AUDIO);
        // Runs on every callback, so it does nothing once the default is selected; only a mismatch
        // logs and reselects.
        if (selectedRoute != defaultRoute) {
            mLog.i(TAG, "Media route " + selectedRoute.getName() + " selected; falling back to "
                    + defaultRoute.getName());
            mMediaRouter.selectRoute(MediaRouter.ROUTE_TYPE_LIVE_AUDIO, defaultRoute);
        }
    }
}

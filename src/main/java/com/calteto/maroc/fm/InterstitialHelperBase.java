/*
 * Base for interstitial ad helpers: show stores a close callback and runs it at a moment picked by
 * the subclass's getState, which is before the ad, right after showing, on pause or on resume,
 * each time also calling AdManager.onInterstitialDone. Static fields are shared by all helpers; a
 * single static receiver listens for audio STATE_CHANGED broadcasts and records the item playing
 * when a pause that was awaited arrives.
 */
package com.calteto.maroc.fm;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class InterstitialHelperBase {
    boolean dismissable = true;
    private Runnable pendingAction;

    static boolean paused;
    /**
     * Cleared by the receiver after it captures an item, so only the first Paused broadcast after
     * it is set is recorded.
     */
    static boolean awaitingPause;
    static AudioItem pausedItem;
    static Context appContext;

    public static class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && "com.calteto.maroc.fm.broadcast.STATE_CHANGED".equals(intent.getAction())) {
                String val = intent.getStringExtra("com.calteto.maroc.fm.extra.STATE");
                // Enum.valueOf throws if the STATE extra is missing or names no constant.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(val);
                switch (state) {
                    case Paused:
                        if (awaitingPause) {
                            pausedItem = intent.getParcelableExtra("com.calteto.maroc.fm.extra.CURRENT_ITEM");
                            awaitingPause = false;
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    private static AudioServiceReceiver receiver;

    static void registerReceiver(Context context) {
        // Creates and registers at most one receiver; further calls do nothing while one is held.
        if (receiver == null) {
            IntentFilter filter = new IntentFilter("com.calteto.maroc.fm.broadcast.STATE_CHANGED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            receiver = new AudioServiceReceiver();
            context.registerReceiver(receiver, filter);
        }
    }

    static void unregisterReceiver(Context context) {
        if (receiver != null) {
            try {
                context.unregisterReceiver(receiver);
            } catch (IllegalArgumentException ex) {
                // Errors if receiver is not registered
                new StringBuilder("IllegalArgumentException calling unRegisterReceiver: ").append(ex.getMessage());
                ex.printStackTrace();
            }
            // Cleared even when unregistering failed, so the next registerReceiver call creates
            // and registers a new receiver.
            receiver = null;
        }
    }

    private void runPendingAction() {
        if (pendingAction != null) {
            pendingAction.run();
            // Cleared only after running, so later onPaused or onResumed calls in the same show
            // cycle find nothing to run.
            pendingAction = null;
        }
    }

    protected abstract int getState();
    protected abstract boolean canShow(Activity activity);
    protected abstract boolean showAd(Activity activity);
    protected abstract boolean isLoaded();
    protected abstract void onClosed();

    protected void onHide() {
        // Default implementation does nothing
    }

    public final boolean show(Activity activity, Runnable onClose) {
        // Each show replaces any action still pending from an earlier call.
        pendingAction = onClose;

        // Some states run the pending action before the ad is even shown.
        if (getState() == InterstitialState.BEFORE_SHOW) {
            // With BEFORE_SHOW the action runs first; if showAd then fails, the block below finds
            // no action left but calls onInterstitialDone a second time.
            runPendingAction();
            AdManager.onInterstitialDone();
        }

        boolean shown = showAd(activity);

        // Nothing was shown, or the state asks for the action right after showing.
        if (!shown || getState() == InterstitialState.AFTER_SHOW) {
            runPendingAction();
            AdManager.onInterstitialDone();
        }

        return shown;
    }

    protected final void onPaused() {
        if (getState() == InterstitialState.ON_PAUSE || getState() == InterstitialState.ON_PAUSE_OR_RESUME) {
            runPendingAction();
        }

        // Called in every state, including those that ran nothing here.
        AdManager.onInterstitialDone();
    }

    protected final void onResumed() {
        if (getState() == InterstitialState.ON_PAUSE_OR_RESUME) {
            runPendingAction();
        }

        AdManager.onInterstitialDone();
    }
}

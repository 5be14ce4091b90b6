/*
 * Adds a swipe-to-refresh layout to a themed fragment and shows its spinner according to a count
 * of pending requests. Subclasses call incrementPending when work starts and decrementPending when
 * it ends. Both turn the count into a delayed show or hide message on a main-thread Handler, so
 * short bursts of work do not make the spinner flicker. Swiping calls the abstract onRefresh, and
 * swiping is only allowed while the app bar is fully expanded.
 */
package gs.envios.app.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.design.widget.AppBarLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;

import gs.envios.app.ww.R;

import java.util.concurrent.atomic.AtomicInteger;

public abstract class SwipeRefreshFragment extends ThemedFragment
        implements Handler.Callback, AppBarLayout.OnOffsetChangedListener {
    private static final long REFRESH_DELAY_MS = 500;

    private static final int SHOW_REFRESHING = -1;
    private static final int HIDE_REFRESHING = -2;

    protected final Handler handler = new Handler(Looper.getMainLooper(), this);
    private SwipeRefreshLayout swipeRefreshLayout;
    private final AtomicInteger pendingRequests = new AtomicInteger();

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefresh);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                SwipeRefreshFragment.this.onRefresh();
            }
        });
    }

    /**
     * Returns true if the refresh indicator is shown or about to be shown, and not about to be hidden
     */
    public boolean isRefreshPending() {
        // Returns false once the fragment is detached, before touching the layout.
        return isAdded() && (swipeRefreshLayout.isRefreshing() || handler.hasMessages(SHOW_REFRESHING))
                && !handler.hasMessages(HIDE_REFRESHING);
    }

    public void setRefreshingDelayed(boolean refreshing) {
        if (!isAdded()) {
            return;
        }
        // A new request cancels a pending hide and keeps an already queued show, so the 500 ms
        // delay is not restarted. Example: a count going 0 to 1 to 0 within 300 ms removes the
        // show before it fires and queues a hide, so the spinner never appears.
        if (refreshing) {
            handler.removeMessages(HIDE_REFRESHING);
            if (!handler.hasMessages(SHOW_REFRESHING)) {
                handler.sendEmptyMessageDelayed(SHOW_REFRESHING, REFRESH_DELAY_MS);
            }
        } else {
            handler.removeMessages(SHOW_REFRESHING);
            if (!handler.hasMessages(HIDE_REFRESHING)) {
                handler.sendEmptyMessageDelayed(HIDE_REFRESHING, REFRESH_DELAY_MS);
            }
        }
    }

    public int incrementPending() {
        int pending = pendingRequests.incrementAndGet();
        setRefreshingDelayed(pending > 0);
        return pending;
    }

    public int decrementPending() {
        int pending = pendingRequests.decrementAndGet();
        // Extra decrements clamp the count at zero, so a later increment still reaches 1 and shows
        // the spinner.
        if (pending < 0) {
            // set to zero if negative
            if (pendingRequests.compareAndSet(pending, 0)) {
                pending = 0;
            }
        }
        setRefreshingDelayed(pending > 0);
        return pending;
    }

    public void setSwipeEnabled(boolean enabled) {
        swipeRefreshLayout.setEnabled(enabled);
    }

    protected abstract void onRefresh();

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case SHOW_REFRESHING:
                swipeRefreshLayout.setRefreshing(true);
                return true;

            case HIDE_REFRESHING:
                swipeRefreshLayout.setRefreshing(false);
                return true;

            default:
                return false;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        AppBarLayout appBarLayout = (AppBarLayout) getActivity().findViewById(R.id.appBarLayout);
        appBarLayout.addOnOffsetChangedListener(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Clears queued show and hide messages so none reach the layout after the fragment stops.
        handler.removeCallbacksAndMessages(null);

        AppBarLayout appBarLayout = (AppBarLayout) getActivity().findViewById(R.id.appBarLayout);
        appBarLayout.removeOnOffsetChangedListener(this);
    }

    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
        // disable swipe-to-refresh on scroll
        setSwipeEnabled(verticalOffset == 0);
    }

}

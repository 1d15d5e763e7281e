/*
 * Runs as a background thread that takes requests from a shared blocking queue, performs them over
 * the Network, parses the result, stores it in the Cache when allowed and hands the outcome to the
 * ResponseDelivery. A request is discarded when cancelled, finished without delivery when a
 * not-modified reply follows an earlier delivery, and otherwise gets a response or an error
 * posted. The thread stops only when interrupted while the quit flag is set.
 */
package com.android.volley;

import android.net.TrafficStats;
import android.os.Build;
import android.os.SystemClock;

import java.util.concurrent.BlockingQueue;

public final class NetworkDispatcher extends Thread {
    private final BlockingQueue<Request<?>> queue;
    private final Network network;
    private final Cache cache;
    private final ResponseDelivery delivery;
    /**
     * Volatile so the dispatcher thread, on handling an interrupt, sees a quit flag set from
     * another thread.
     */
    volatile boolean quit = false;

    public NetworkDispatcher(BlockingQueue<Request<?>> queue, Network network, Cache cache, ResponseDelivery delivery) {
        this.queue = queue;
        this.network = network;
        this.cache = cache;
        this.delivery = delivery;
    }

    @Override
    public final void run() {
        // 10 is Android's background thread priority, which keeps network work below the UI
        // thread.
        android.os.Process.setThreadPriority(10);
        while (true) {
            try {
                processRequest();
            } catch (InterruptedException e) {
                // Interrupts without quit set are logged and the loop goes on; with quit set the
                // interrupt status is restored before returning.
                if (this.quit) {
                    Thread.currentThread().interrupt();
                    return;
                }
                VolleyLog.e("Ignoring spurious interrupt of NetworkDispatcher thread; use quit() to terminate it");
            }
        }
    }

    private void processRequest() throws InterruptedException {
        Request request = queue.take();
        // Timing starts after take returns, so the network time recorded on errors excludes time
        // spent waiting in the queue.
        long elapsedRealtime = SystemClock.elapsedRealtime();
        try {
            request.addMarker("network-queue-take");
            if (request.isCanceled()) {
                request.finish("network-discard-cancelled");
                request.notifyListenerResponseNotUsable();
                return;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                TrafficStats.setThreadStatsTag(request.getTrafficStatsTag());
            }
            NetworkResponse response = this.network.performRequest(request);
            request.addMarker("network-http-complete");
            // A not-modified reply to a request that has already had a response delivered ends
            // without a second delivery.
            if (response.notModified && request.hasHadResponseDelivered()) {
                request.finish("not-modified");
                request.notifyListenerResponseNotUsable();
                return;
            }
            Response parsedResponse = request.parseNetworkResponse(response);
            request.addMarker("network-parse-complete");
            if (request.shouldCache() && parsedResponse.cacheEntry != null) {
                this.cache.put(request.getCacheKey(), parsedResponse.cacheEntry);
                request.addMarker("network-cache-written");
            }
            // markDelivered runs before postResponse; hasHadResponseDelivered, checked above,
            // reports this state.
            request.markDelivered();
            this.delivery.postResponse(request, parsedResponse);
            request.notifyListenerResponseReceived(parsedResponse);
        } catch (VolleyError volleyError) {
            volleyError.setNetworkTimeMs(SystemClock.elapsedRealtime() - elapsedRealtime);
            VolleyError parsedError = request.parseNetworkError(volleyError);
            this.delivery.postError(request, parsedError);
            request.notifyListenerResponseNotUsable();
        } catch (Exception e) {
            VolleyLog.d("Unhandled exception %s", e.toString());
            VolleyError unhandledError = new VolleyError(e);
            unhandledError.setNetworkTimeMs(SystemClock.elapsedRealtime() - elapsedRealtime);
            this.delivery.postError(request, unhandledError);
            request.notifyListenerResponseNotUsable();
        }
    }
}

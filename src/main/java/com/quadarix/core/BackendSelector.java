/*
 * Reorders a gateway's backend URLs by probing each one. Every URL gets a Tally that
 * NetworkManager.measureLatency feeds repeatedly. Once every tally has finished, they are sorted
 * and written back through setBackendUrls, and then the listener fires.
 */
package com.quadarix.core;

import java.util.ArrayList;
import java.util.Collections;

final class BackendSelector {

    static void sortBackendUrls(final Gateway gateway, final OnResultReadyListener listener) {
        MPDebugLog.LogI("BackendSelector", "Sorting MPGateway urls");
        final int urlCount = gateway.getBackendUrls().length;
        final ArrayList<Tally> urlTallies = new ArrayList<>(urlCount);

        for (String url : gateway.getBackendUrls()) {
            final Tally tally = new Tally(url);
            // Each URL's probe chain ends by adding its tally to the shared list. Only the
            // callback that makes the list reach urlCount starts the sort, so sorting waits for
            // the slowest URL.
            probeBackend(tally, e -> {
                urlTallies.add(tally);
                if (urlTallies.size() == urlCount) {
                    finishSorting(urlTallies, gateway, listener);
                }
            });
        }
    }

    private static void probeBackend(Tally url, OnResultReadyListener listener) {
        final int maxProbes = 3;

        // The chain re-enters itself after every measurement and stops once getCount exceeds
        // maxProbes, then reports completion to the caller's callback.
        if (url.getCount() <= maxProbes) {
            NetworkManager.measureLatency(url.getName(), (milliseconds) -> {
                url.add(milliseconds);
                probeBackend(url, listener);
            });
        } else {
            listener.onResultReady(null);
        }
    }

    private static void finishSorting(ArrayList<Tally> urlTallies, Gateway gateway, OnResultReadyListener listener) {
        // The order comes from Tally.compareTo. The names are then copied in that order, so
        // gateway.getPrimaryUrl afterwards returns the first-ranked URL.
        Collections.sort(urlTallies, Tally::compareTo);
        String[] urls = new String[urlTallies.size()];
        for (int i = 0; i < urlTallies.size(); i++) {
            urls[i] = urlTallies.get(i).getName();
        }
        gateway.setBackendUrls(urls);
        MPDebugLog.LogI("BackendSelector", "Finished sorting urls");
        listener.onResultReady(null);
    }

}

// Stand-in for the unserved library reservoir (com.anupcowkur.reservoir): written from this app's calls.
package com.anupcowkur.reservoir;

/**
 * Told on the main thread how a Reservoir.putAsync ended.
 */
public interface ReservoirPutCallback {
    void onSuccess();

    void onFailure(Exception e);
}

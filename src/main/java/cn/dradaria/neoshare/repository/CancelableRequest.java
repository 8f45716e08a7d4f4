/*
 * Contract for a pending request that can be cancelled and queried.
 */
package cn.dradaria.neoshare.repository;

public interface CancelableRequest {

    void cancel();

    boolean isCancelled();
}

package sdk;

/**
 * Callback of the deferred-link screen; ApproachManager.getCallback hands none out yet.
 */
public interface DeferredCallback {
}

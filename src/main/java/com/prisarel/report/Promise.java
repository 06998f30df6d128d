package com.prisarel.report;

import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

/**
 * The outcome of a task that finishes later: done, or failed with an error.
 */
public class Promise<T> {
    private final CompletableFuture<T> future = new CompletableFuture<>();

    public void completeEmpty() {
        future.complete(null);
    }

    public void completeExceptionally(Throwable error) {
        future.completeExceptionally(error);
    }

    @SuppressWarnings("unchecked")
    public Promise<T> onError(Consumer<Throwable> consumer) {
        future.exceptionally(new ConsumerExceptionHandler(this, consumer));
        return this;
    }

    public CompletableFuture<T> toFuture() {
        return future;
    }
}

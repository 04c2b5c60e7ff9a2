/*
 * Stand-in for GeckoView's GeckoResult (GeckoView is a browser engine, not rebuilt here):
 * a result that completes once with a value or an error and hands it to the consumers
 * given to accept, at once when it is complete already.
 */
package org.mozilla.geckoview;

import java.util.ArrayList;
import java.util.List;

public class GeckoResult<T> {
    public interface Consumer<T> {
        void accept(T t);
    }

    private boolean complete;
    private T value;
    private Throwable exception;
    private final List<Runnable> waiting = new ArrayList<>();

    public static <U> GeckoResult<U> fromValue(U value) {
        GeckoResult<U> result = new GeckoResult<>();
        result.complete(value);
        return result;
    }

    public static <U> GeckoResult<U> fromException(Throwable exception) {
        GeckoResult<U> result = new GeckoResult<>();
        result.completeExceptionally(exception);
        return result;
    }

    public void complete(T value) {
        this.value = value;
        finish();
    }

    public void completeExceptionally(Throwable exception) {
        this.exception = exception;
        finish();
    }

    private void finish() {
        List<Runnable> consumers;
        synchronized (this) {
            if (complete) throw new IllegalStateException("result already complete");
            complete = true;
            consumers = new ArrayList<>(waiting);
            waiting.clear();
        }
        for (Runnable consumer : consumers) consumer.run();
    }

    public void accept(Consumer<T> valueConsumer, Consumer<Throwable> exceptionConsumer) {
        Runnable consumer = () -> {
            if (exception == null) {
                if (valueConsumer != null) valueConsumer.accept(value);
            } else if (exceptionConsumer != null) {
                exceptionConsumer.accept(exception);
            }
        };
        synchronized (this) {
            if (!complete) {
                waiting.add(consumer);
                return;
            }
        }
        consumer.run();
    }
}

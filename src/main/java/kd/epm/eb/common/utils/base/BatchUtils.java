/*
 * Splits a collection into consecutive batches in iteration order and passes each one to a
 * consumer.
 */
package kd.epm.eb.common.utils.base;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;

/**
 * 分批处理
 */
public class BatchUtils {

    private BatchUtils() {
    }

    /**
     * 按集合次序每次交出至多 batchSize 个元素
     */
    public static <T> void batchConsume(Collection<T> items, int batchSize, Consumer<List<T>> consumer) {
        // Example: 5 items with batchSize 2 yield [a,b], [c,d], [e]. An empty collection never
        // calls the consumer. A batchSize of 0 never matches, so everything arrives as one final
        // batch.
        List<T> batch = new ArrayList<>(batchSize);
        for (T item : items) {
            batch.add(item);
            if (batch.size() == batchSize) {
                consumer.accept(batch);
                // A fresh list follows each hand-off, so a consumer can keep the list it received
                // without it being refilled.
                batch = new ArrayList<>(batchSize);
            }
        }
        if (!batch.isEmpty()) {
            consumer.accept(batch);
        }
    }
}

/*
 * Helpers for writing short blocks of logic as lambdas. They run a block with its own early return
 * or with an error handler, compute a value in place, and search collections forward or backward
 * from a start index. Every search returns null both for null input and for no match, so null is
 * ambiguous when the collection can contain nulls.
 */
package kd.epm.eb.common.utils.base;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 以 lambda 书写的小段逻辑：执行一段代码、取一个值、在集合中找目标。
 */
public class LambdaUtils {

    private LambdaUtils() {
    }

    /** 执行一段代码；其中的 return 只离开这一段。 */
    public static void run(Runnable runnable) {
        runnable.run();
    }

    /** 执行一段代码，其中抛出的异常交给 onError 处理。 */
    public static void run(Runnable runnable, Consumer<Throwable> onError) {
        // Catches Exception but not Error. The handler receives the exception, and nothing is
        // rethrown unless the handler throws.
        try {
            runnable.run();
        } catch (Exception e) {
            onError.accept(e);
        }
    }

    public static <T> T get(Supplier<T> supplier) {
        return supplier.get();
    }

    /** 对象不为 null 时取函数值，否则为 null。 */
    public static <T, R> R ifPresent(T obj, Function<T, R> function) {
        // Example: ifPresent(user, User::getName) returns null for a null user instead of
        // throwing.
        return obj == null ? null : function.apply(obj);
    }

    /** 第一个满足条件的元素，没有则为 null。 */
    public static <T> T getTarget(Collection<T> collection, Predicate<T> predicate) {
        if (collection == null) {
            return null;
        }
        // "First" follows the collection's iteration order, so for a HashSet it is whichever
        // element the iterator yields first.
        for (T item : collection) {
            if (predicate.test(item)) {
                return item;
            }
        }
        return null;
    }

    public static <T> T getTarget(T[] array, Predicate<T> predicate) {
        // Arrays.asList wraps the array without copying, and the collection search does the work.
        return array == null ? null : getTarget(java.util.Arrays.asList(array), predicate);
    }

    /** 从下标 fromIndex（为 null 时从头）起第一个满足条件的元素，没有则为 null。 */
    public static <T> T getTarget(List<T> list, Integer fromIndex, Predicate<T> predicate) {
        if (list == null) {
            return null;
        }
        // A negative start is raised to 0. A start at or past the end returns null without testing
        // anything.
        for (int i = fromIndex == null ? 0 : Math.max(fromIndex, 0); i < list.size(); i++) {
            if (predicate.test(list.get(i))) {
                return list.get(i);
            }
        }
        return null;
    }

    /** 第一个满足条件的元素的下标，没有则为 null。 */
    public static <T> Integer getTargetIndexInteger(List<T> list, Predicate<T> predicate) {
        if (list == null) {
            return null;
        }
        for (int i = 0; i < list.size(); i++) {
            if (predicate.test(list.get(i))) {
                // Returns a boxed index, where null rather than -1 means no match.
                return i;
            }
        }
        return null;
    }

    /** 从下标 endIndex（为 null 时从末尾）往前找第一个满足条件的元素，没有则为 null。 */
    public static <T> T getReverseTarget(List<T> list, Integer endIndex, Predicate<T> predicate) {
        if (list == null) {
            return null;
        }
        // An endIndex past the end is lowered to the last index. A negative endIndex, or an empty
        // list (which starts at -1), returns null.
        for (int i = endIndex == null ? list.size() - 1 : Math.min(endIndex, list.size() - 1); i >= 0; i--) {
            if (predicate.test(list.get(i))) {
                return list.get(i);
            }
        }
        return null;
    }

    /** 前 max 个元素的转换结果。 */
    public static <T, R> List<R> getMaxTargetList(List<T> list, Integer max, Function<T, R> function) {
        return getMaxTargetList(list, max, 0, function);
    }

    /** 从下标 fromIndex 起至多 max 个元素的转换结果。 */
    public static <T, R> List<R> getMaxTargetList(List<T> list, Integer max, Integer fromIndex, Function<T, R> function) {
        List<R> result = new ArrayList<>(16);
        if (list == null) {
            return result;
        }
        // Widening to long keeps fromIndex + max from overflowing when max is Integer.MAX_VALUE.
        // Example: size 10, fromIndex 8 and max 5 give indexes 8 and 9. Both Integer arguments
        // must be non-null, since unboxing a null throws.
        int end = (int) Math.min((long) fromIndex + max, list.size());
        for (int i = fromIndex; i < end; i++) {
            result.add(function.apply(list.get(i)));
        }
        return result;
    }

    /** 左为满足条件的元素，右为不满足的，各按原顺序。 */
    public static <T> Pair<List<T>, List<T>> getMatchedAndNotMatchedListPair(Collection<T> collection, Predicate<T> predicate) {
        List<T> matched = new ArrayList<>(16);
        List<T> notMatched = new ArrayList<>(16);
        if (collection != null) {
            // Each item is tested once and goes to exactly one side, so the two sizes add up to
            // the collection's size.
            for (T item : collection) {
                (predicate.test(item) ? matched : notMatched).add(item);
            }
        }
        // A null collection gives two empty lists.
        return Pair.of(matched, notMatched);
    }
}

/*
 * Boolean test that may throw a checked exception of type E, with shared always-true and
 * always-false instances and default methods that build new predicates from this one and another.
 * The result is computed lazily each time the combined predicate is tested.
 */
package org.apache.commons.lang3.function;

import java.util.Objects;

public interface FailablePredicate<T, E extends Throwable> {
    FailablePredicate FALSE = t -> false;
    FailablePredicate TRUE = t -> true;

    static <T, E extends Throwable> FailablePredicate<T, E> falsePredicate() {
        return FALSE;
    }

    static <T, E extends Throwable> FailablePredicate<T, E> truePredicate() {
        return TRUE;
    }

    boolean test(T t) throws E;

    default FailablePredicate<T, E> and(FailablePredicate<? super T, E> other) {
        Objects.requireNonNull(other);
        // The && short-circuits, so other runs only when this test returns true, and any exception
        // it throws can surface only then.
        return t -> test(t) && other.test(t);
    }

    default FailablePredicate<T, E> negate() {
        return t -> !test(t);
    }

    default FailablePredicate<T, E> or(FailablePredicate<? super T, E> other) {
        Objects.requireNonNull(other);
        return t -> test(t) || other.test(t);
    }
}

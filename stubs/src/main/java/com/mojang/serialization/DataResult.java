// Stand-in for DataFixerUpper's DataResult: the value of an encode or decode, or the error message (with an optional partial value).
package com.mojang.serialization;

import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;

public interface DataResult<R> {
    record Success<R>(R value) implements DataResult<R> {
    }

    /**
     * Unlike DataFixerUpper's Error, this record carries no Lifecycle.
     */
    record Error<R>(Supplier<String> messageSupplier, Optional<R> partialValue) implements DataResult<R> {
        public String message() {
            return messageSupplier.get();
        }

        @Override
        public String toString() {
            return "DataResult.Error['" + message() + "'" + partialValue.map(v -> ": " + v).orElse("") + "]";
        }
    }

    static <R> DataResult<R> success(R result) {
        return new Success<>(result);
    }

    static <R> DataResult<R> error(Supplier<String> message) {
        return new Error<>(message, Optional.empty());
    }

    static <R> DataResult<R> error(Supplier<String> message, R partialResult) {
        // A null partial value gives an error without a partial value in this stub, while
        // DataFixerUpper wraps it with Optional.of, which throws on null.
        return new Error<>(message, Optional.ofNullable(partialResult));
    }

    default Optional<R> result() {
        return this instanceof Success<R> s ? Optional.ofNullable(s.value()) : Optional.empty();
    }

    default Optional<Error<R>> error() {
        return this instanceof Error<R> e ? Optional.of(e) : Optional.empty();
    }

    default Optional<R> partialValue() {
        return this instanceof Error<R> e ? e.partialValue() : result();
    }

    default boolean isSuccess() {
        return this instanceof Success;
    }

    default boolean isError() {
        return this instanceof Error;
    }

    default R getOrThrow() {
        return getOrThrow(IllegalStateException::new);
    }

    default <E extends Throwable> R getOrThrow(Function<String, E> exceptionSupplier) throws E {
        if (this instanceof Success<R> s) return s.value();
        throw exceptionSupplier.apply(((Error<R>) this).message());
    }

    default Optional<R> resultOrPartial(Consumer<String> onError) {
        if (this instanceof Error<R> e) {
            onError.accept(e.message());
            return e.partialValue();
        }
        return result();
    }

    default Optional<R> resultOrPartial() {
        return partialValue();
    }

    default R orElse(R other) {
        return this instanceof Success<R> s ? s.value() : other;
    }

    default R orElseGet(Supplier<? extends R> other) {
        return this instanceof Success<R> s ? s.value() : other.get();
    }

    default DataResult<R> ifSuccess(Consumer<? super R> consumer) {
        if (this instanceof Success<R> s) consumer.accept(s.value());
        return this;
    }

    default DataResult<R> ifError(Consumer<? super Error<R>> consumer) {
        if (this instanceof Error<R> e) consumer.accept(e);
        return this;
    }

    default <T> DataResult<T> map(Function<? super R, ? extends T> function) {
        if (this instanceof Success<R> s) return new Success<>(function.apply(s.value()));
        Error<R> e = (Error<R>) this;
        return new Error<>(e.messageSupplier(), e.partialValue().map(function));
    }

    default <T> DataResult<T> flatMap(Function<? super R, ? extends DataResult<T>> function) {
        if (this instanceof Success<R> s) return function.apply(s.value());
        Error<R> e = (Error<R>) this;
        if (e.partialValue().isEmpty()) return new Error<>(e.messageSupplier(), Optional.empty());
        DataResult<T> next = function.apply(e.partialValue().get());
        if (next instanceof Error<T> second) {
            Supplier<String> both = () -> e.message() + "; " + second.message();
            return new Error<>(both, second.partialValue());
        }
        return new Error<>(e.messageSupplier(), next.result());
    }

    default DataResult<R> mapError(UnaryOperator<String> function) {
        if (this instanceof Error<R> e) return new Error<>(() -> function.apply(e.message()), e.partialValue());
        return this;
    }

}

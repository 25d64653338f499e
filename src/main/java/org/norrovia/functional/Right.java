/*
 * Right holds a value: bind hands it to the function and returns that function's Either as is, so
 * a Left from it carries through.
 */
package org.norrovia.functional;

public final class Right<L, R> implements Either<L, R> {
	private final R value_;

	public Right(R value) {
		value_ = value;
	}

	@Override public boolean isRight() {
		return true;
	}
	@Override public <R2> Either<L, R2> bind(Func<R, Either<L, R2>> f) {
		return f.apply(value_);
	}
	@Override public Either<L, R> ifRight(Func<R, Void> f) {
		f.apply(value_);
		return this;
	}
	@Override public Either<L, R> ifLeft(Func<L, Void> f) {
		return this;
	}
}

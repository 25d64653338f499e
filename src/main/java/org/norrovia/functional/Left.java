/*
 * Left holds an error: bind and ifRight skip their function and keep the error, while ifLeft runs
 * its function on the error and returns this.
 */
package org.norrovia.functional;

public final class Left<L, R> implements Either<L, R> {
	private final L error_;

	public Left(L error) {
		error_ = error;
	}

	@Override public boolean isRight() {
		return false;
	}
	@Override public <R2> Either<L, R2> bind(Func<R, Either<L, R2>> f) {
		return new Left<L, R2>(error_);
	}
	@Override public Either<L, R> ifRight(Func<R, Void> f) {
		return this;
	}
	@Override public Either<L, R> ifLeft(Func<L, Void> f) {
		f.apply(error_);
		return this;
	}
}

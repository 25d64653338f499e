package org.norrovia.functional;

/**
 * A result that is either an error (Left) or a value (Right).
 */
public interface Either<L, R> {
	/**
	 * This is the only member that tells the sides apart without passing a function.
	 */
	boolean isRight();
	/**
	 * A Right applies the function and returns its result; a Left returns its own error.
	 */
	<R2> Either<L, R2> bind(Func<R, Either<L, R2>> f);
	/**
	 * Runs the function on a Right value only, and returns this Either.
	 */
	Either<L, R> ifRight(Func<R, Void> f);
	/**
	 * Runs the function on a Left error only, and returns this Either.
	 */
	Either<L, R> ifLeft(Func<L, Void> f);
}

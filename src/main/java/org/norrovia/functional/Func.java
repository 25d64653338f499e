package org.norrovia.functional;

public interface Func<I, R> {
	R apply(I i);
}

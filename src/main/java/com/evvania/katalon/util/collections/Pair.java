/*
 * Immutable holder of two values of possibly different types. of is a shorthand for the
 * constructor, and either value may be null.
 */
package com.evvania.katalon.util.collections;

/**
 * Two values held together.
 */
public class Pair<L, R> {
    private final L left;

    private final R right;

    public Pair(L left, R right) {
        this.left = left;
        this.right = right;
    }

    public static <L, R> Pair<L, R> of(L left, R right) {
        return new Pair<>(left, right);
    }

    public L getLeft() {
        return left;
    }

    public R getRight() {
        return right;
    }
}

/*
 * Makes insertion act like a stack: offer, add and put all insert at the head, which take and poll
 * also read from, so the newest element comes out first.
 */
package com.zalnelia.utils;

import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

public class LifoBlockingDeque<E> extends LinkedBlockingDeque<E> {

    @Override
    public boolean offer(E o) {
        return super.offerFirst(o);
    }

    @Override
    public boolean offer(E o, long timeout, TimeUnit unit) throws InterruptedException {
        return super.offerFirst(o, timeout, unit);
    }

    @Override
    public boolean add(E o) {
        // Unlike the inherited add, this returns false when the deque is full instead of throwing.
        return super.offerFirst(o);
    }

    @Override
    public void put(E o) throws InterruptedException {
        super.putFirst(o);
    }

}

/*
 * Presents the rows of a wrapped cursor in random order. shuffleList maps each shuffled position
 * to a row of the wrapped cursor, and shufflePos is the current index into that list. Each move
 * sets shufflePos and then moves the wrapped cursor to the mapped row. The list is built once, in
 * the constructor, with the row the wrapped cursor was on at that time placed first. Every
 * relative move puts the old position back when it fails.
 */
package com.zalnelia.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ShuffleContentsCursor extends ContentsCursor {

    /**
     * Shuffled position to wrapped row index; replaced by shuffle.
     */
    private List<Integer> shuffleList = new ArrayList<Integer>();	
	/**
	 * Index into shuffleList; -1 until a row is chosen.
	 */
	private int shufflePos = -1;

	public ShuffleContentsCursor(ContentsCursor wrappedCursor) {
		super(wrappedCursor);
		shuffle();
	}

	@Override
	public synchronized boolean moveToPosition(int position) {
        if (isEmpty() || position < 0 || position >= getWrappedCursor().getCount())
            return false;
        // The argument is a shuffled index, not a row; with shuffleList [2, 0, 1], position 1
        // moves the wrapped cursor to row 0.
        shufflePos = position;
        // Make sure the cursor is on the proper row
        return isValidPosition() && getWrappedCursor().moveToPosition(shuffleList.get(shufflePos));
	}

	@Override
	public synchronized boolean moveToNext() {
		int oldPos = getPosition();
		boolean moved = false;
        if (!isEmpty()) {
            // At the last shuffled index the bounds check fails, so moving past the end returns
            // false.
            moved = moveToPosition(shufflePos + 1);
        }

        if (!moved) {
            // Restores the previous row; if oldPos is -1 this call fails and shufflePos is left as
            // it was.
            moveToPosition(oldPos);
        }
        return moved;
	}

	@Override
	public synchronized boolean moveToPrevious() {
		int oldPos = getPosition();
		boolean moved = false;
		if (!isEmpty()) {
            moved = moveToPosition(shufflePos - 1);
        }

        if (!moved) {
            moveToPosition(oldPos);
        }
        return moved;
	}

	@Override
	public synchronized boolean moveToFirst() {
        int oldPos = getPosition();
		boolean moved = false;
		if (!isEmpty()) {
            moved = moveToPosition(0);
        }
		
		if (!moved) {
            moveToPosition(oldPos);
        }
		return moved;
	}

	@Override
	public synchronized boolean moveToLast() {
		int oldPos = getPosition();
		boolean moved = false;
		if (!isEmpty()) {
            moved = moveToPosition(shuffleList.size() - 1);
        }
		
		if (!moved) {
            moveToPosition(oldPos);
        }
		return moved;
	}
	
	@Override
	public int getPosition() {
        if (isValidPosition()) {
            return shufflePos;
        }
	    return -1;
	}

	private synchronized void shuffle() {
		int count = getCount();
        if (count > 0) {
            // The wrapped cursor's row, or -1 when it is on no row.
            int current = getWrappedCursor().getPosition();
            shuffleList = new ArrayList<>(getCount());
            for (int i = 0; i < count; i++) {
                // The current row is left out here so it can be put at the front after shuffling.
                if (i != current) {
                    shuffleList.add(i);
                }
            }

            Collections.shuffle(shuffleList);
            // With 4 rows and current 2, the list may be [3, 0, 1], then [2, 3, 0, 1] with
            // shufflePos 0. With current -1, all rows are shuffled and shufflePos stays -1.
            if (current >= 0) {
                shuffleList.add(0, current);
                syncShufflePos(current);
            }
        }
	}

	/**
	 * Linear search for the row. If the row is not found, shufflePos falls back to 0 for a
	 * non-negative row and -1 otherwise.
	 */
	private synchronized void syncShufflePos(int shuffledPos) {
        if (!isEmpty()) {
            for (int i = 0; i < shuffleList.size(); ++i) {
                if (shuffleList.get(i) == shuffledPos) {
                    shufflePos = i;
                    return;
                }
            }
        }
        shufflePos = (shuffledPos < 0 ? -1 : 0);
	}
	
	private synchronized boolean isValidPosition() {
        if (!isEmpty()) {
            // Make sure the cursor is on a valid row
            return shufflePos >= 0 && shufflePos < shuffleList.size();
        } else {
            return false;
        }
	}
    private boolean isEmpty() {
        // Also counts as empty when there is no wrapped cursor.
        return getWrappedCursor() == null || getWrappedCursor().getCount() == 0;
    }
}

/*
 * Presents only the rows of a copied ContentsCursor whose mime type starts with one of the given
 * prefixes and whose source id equals the given one; null or empty filters let every row through.
 * The underlying cursor is stepped row by row and checked with isCorrect, while count and position
 * hold the filtered view's size and logical index. The constructor counts matches once by walking
 * all of them, so getCount is fixed afterwards.
 */
package com.zalnelia.core;

/*
 * Filtering cursor. Allows to filter contents by mime type or source id
 */
public class FilteringContentsCursor extends ContentsCursor {
    private String[] mimeTypes;
    private String sourceId;

    private int count = 0;
    /**
     * Logical index in the filtered view: -1 before the first match, count after the last.
     */
    private int position = -1;

    public FilteringContentsCursor(ContentsCursor cursor, String sourceId, String... mimeTypes) {
        super(cursor.copyCursor());
        this.mimeTypes = mimeTypes;
        this.sourceId = sourceId;

        initCount();
    }

    @Override
    public void close() {
        if (getBaseCursor() != null)
            getBaseCursor().close();
        super.close();
    }

    @Override
    public int getCount() {
        return count;
    }

    @Override
    public boolean moveToLast() {
        // When the last row does not match, position is parked at count so the decrement in
        // moveToPrevious lands on count - 1.
        if (super.moveToLast()) {
            if (isCorrect()) {
                position = count - 1;
                return true;
            } else {
                position = count;
                return moveToPrevious();
            }
        } else {
            position = count;
        }
        return false;
    }

    /**
     * Moves the cursor by <code>offset</code> positions
     *
     * @param offset number of positions to move
     *
     * @return <code>true</code> if the move was successful. <code>false</code> otherwise.
     */
    @Override
    public boolean move(int offset) {
        // Zero succeeds without checking the current row; otherwise steps one match at a time, and
        // on failure position is left at -1 or count.
        if (offset == 0) {
            return true;
        }

        boolean forward = offset > 0;

        for(int i = 0; i < Math.abs(offset); ++i) {
            if(forward) {
                if(!moveToNext()) {
                    return false;
                }
            } else {
                if(!moveToPrevious()) {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public boolean moveToPrevious() {
        while (super.moveToPrevious()) {
            if (isCorrect()) {
                position--;
                return true;
            }
        }
        position = -1;
        return false;
    }


    private void initCount() {
        // Leaves the cursor past the last match, with position equal to count, until the caller
        // moves it.
        count = 0;
        if (moveToFirst()) {
            do {
                ++count;
            } while (moveToNext());
        }
    }

    @Override
    public boolean moveToFirst() {
        if (super.moveToFirst()) {
            if (isCorrect()) {
                position = 0;
                return true;
            } else {
                // Parking at -1 before moveToNext makes its increment land on 0.
                position = -1;
                return moveToNext();
            }
        }
        position = -1;
        return false;
    }

    @Override
    public boolean moveToNext() {
        while (super.moveToNext()) {
            if (isCorrect()) {
                position ++;
                return true;
            }
        }
        // Position equals count after the last match, mirroring -1 before the first.
        position = count;
        return false;
    }

    @Override
    public boolean moveToPosition(final int newPos) {
        // Always restarts from the first match, so each call is linear in newPos. A negative
        // newPos moves before the first match.
        if (newPos < 0) {
            super.moveToPosition(-1);
            position = -1;
            return false;
        }
        if (!moveToFirst()) {
            return false;
        }

        // Compares logical positions; a newPos at or beyond count ends with position at count and
        // false.
        while (getPosition() < newPos) {
            if (!moveToNext()) {
                return false;
            }
        }

        return true;
    }

    @Override
    public int getPosition() {
        return position;
    }

    private boolean isCorrect() {
        return hasCorrectMimeType() && hasCorrectSourceId();
    }

    private boolean hasCorrectMimeType() {
        boolean valid = false;
        String[] mimeTypes = this.mimeTypes;
        if (mimeTypes == null || mimeTypes.length == 0) {
            return true;
        }

        for(String mime: mimeTypes) {
            String curMime = getMimeType();
            // Prefix match: a filter of "audio/" accepts "audio/mpeg"; a row with no mime type is
            // rejected whenever filters are given.
            if(curMime != null && curMime.startsWith(mime)) {
                valid = true;
                break;
            }
        }
        return valid;
    }

    private boolean hasCorrectSourceId() {
        // A null filter accepts every row; otherwise equals requires an exact, case-sensitive
        // match.
        return sourceId == null || sourceId.equals(getSourceId());
    }
}

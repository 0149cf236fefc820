/*
 * Lets a SparseBooleanArray of int keys to boolean values travel in a Parcel. writeToParcel writes
 * the entry count, then all keys as one int array, then all values as one boolean array, in the
 * array's key order. CREATOR reads these back in the same order and puts each pair into a new
 * instance. The copy constructor takes the entries of any SparseBooleanArray.
 */
package com.zalnelia.core;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseBooleanArray;

/**
 * A Special parcelable implementation of SparseBooleanArray
 */
public class SparseBooleanArrayParcelable extends SparseBooleanArray implements Parcelable {

    public static Parcelable.Creator<SparseBooleanArrayParcelable> CREATOR =
            new Parcelable.Creator<SparseBooleanArrayParcelable>() {

                public SparseBooleanArrayParcelable createFromParcel(Parcel in) {
                    SparseBooleanArrayParcelable result = new SparseBooleanArrayParcelable();

                    int size = in.readInt();
                    // readIntArray and readBooleanArray fill an existing array, so both arrays are
                    // sized from the count written first.
                    int[] keys = new int[size];
                    boolean[] values = new boolean[size];

                    in.readIntArray(keys);
                    in.readBooleanArray(values);

                    // Keys come back already sorted from writeToParcel, so each put adds to the
                    // end.
                    for (int i = 0; i < size; i++) {
                        result.put(keys[i], values[i]);
                    }

                    return result;
                }

                public SparseBooleanArrayParcelable[] newArray(int size) {
                    return new SparseBooleanArrayParcelable[size];
                }
            };

    public SparseBooleanArrayParcelable() {
        super();
    }

    public SparseBooleanArrayParcelable(SparseBooleanArray o) {
        super();

        for (int i = 0; i < o.size(); i++)
            this.put(o.keyAt(i), o.valueAt(i));
    }

    @Override
    public int describeContents() {
        // Holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        int[] keys = new int[this.size()];
        boolean[] values = new boolean[this.size()];

        for (int i = 0; i < this.size(); i++) {
            keys[i] = this.keyAt(i);
            values[i] = this.valueAt(i);
        }

        // The order count, keys, values must match what createFromParcel reads.
        out.writeInt(this.size());
        out.writeIntArray(keys);
        out.writeBooleanArray(values);
    }

}

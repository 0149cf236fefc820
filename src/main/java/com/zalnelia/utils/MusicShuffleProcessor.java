/*
 * Interleaves groups of CloudFile items round-robin, largest group first, so each pass takes every
 * group's next item in turn. The caller's outer list is reordered in place and must not be empty.
 */
package com.zalnelia.utils;

import com.zalnelia.client.CloudFile;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MusicShuffleProcessor {

    public static List<CloudFile> rateShuffle(List<List<CloudFile>> groups) {
        Collections.sort(groups, (lhs, rhs) -> lhs.size() - rhs.size());
        Collections.reverse(groups);

        int maxCountStep = getMaxCountStep(groups);
        List<CloudFile> result = new ArrayList<>();

        // Sizes 3, 2, 1 for A, B, C yield A0 B0 C0 A1 B1 A2.
        for (int i = 0; i < maxCountStep; i++) {
            for (List<CloudFile> group : groups) {
                if (i <= (group.size() - 1)) {
                    result.add(group.get(i));
                }
            }
        }

        return result;
    }

    private static int getMaxCountStep(List<List<CloudFile>> groups) {

        List<Integer> counts = new ArrayList<>();

        for (List<CloudFile> group : groups) {
            counts.add(group.size());
        }

        return Collections.max(counts);
    }
}

/*
 * Storage contract for download segments. It creates them for a task, reads them by task or id,
 * updates them (synchronously, asynchronously or just the loaded size) and deletes them singly, as
 * a list or by task.
 */
package com.lanvilor.sdk.download;

import androidx.annotation.NonNull;

import java.util.List;

public interface ISegmentProcessor {

    void createSegments(Task task);
    List<Segment> getUnCompletedSegmentsByTaskId(Long taskId);

    void updateSegment(@NonNull Segment segment);
    void updateSegmentAsync(@NonNull Segment segment);
    void updateSegmentLoadedSize(long id, long loadedSize);

    List<Segment> getSegmentsByTaskId(Long taskId);
    Segment getSegment(long id);

    void deleteSegment(long id);
    void deleteSegments(List<Segment> segments);
    void deleteSegments(Long taskId);

    void clearForTest();
}

package org.lasque.tusdk.core.task;

/** Stand-in for TuSDK's task that renders filter thumbnails (the engine is not rebuilt). */
public interface FilterTaskInterface {
}

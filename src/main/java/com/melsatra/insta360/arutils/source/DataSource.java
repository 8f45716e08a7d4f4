/*
 * Contract for a media source: its payload, source type, model type and offset state.
 */
package com.melsatra.insta360.arutils.source;

public interface DataSource<T> {

    T getData();

    SOURCE_TYPE getType();

    MODEL_TYPE getModelType();

    void updateOffset(String offsetUrl);

    boolean hasOffset();

}

/*
 * Holds a list of batch items. of wraps the list in BatchResponseValue, and builder makes an
 * encoder, configured with the shared defaults, that skips null values.
 */
package app.response;

import java.util.List;

public abstract class BatchResponse {

    public static encoder.Encoder builder() {
        return new jsonencoder.JsonEncoderBuilder()
                .configure(ResponseDefaults.CONFIG)
                .ignoreNulls(true)
                .build();
    }

    public static BatchResponse of(List<BatchItem> items) {
        return new BatchResponseValue(items);
    }

    public abstract  List<BatchItem> getEntries();
}

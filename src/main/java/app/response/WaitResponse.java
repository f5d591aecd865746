/*
 * Reads a JSON object from a reader and turns it into a wait time in milliseconds. parse walks the
 * top-level fields, skips each one except nextRequestWaitMillis, and returns as soon as that field
 * is read. A missing field or bad JSON ends up as an exception thrown through rethrow.
 */
package app.response;

import android.util.JsonReader;
import android.util.JsonToken;

import java.io.IOException;
import java.io.Reader;

public abstract class WaitResponse {
    public static WaitResponse parse(Reader reader) {
        try {
            JsonReader jsonReader = new JsonReader(reader);

            try {
                jsonReader.beginObject();

                while (jsonReader.hasNext()) {
                    if (!jsonReader.nextName().equals("nextRequestWaitMillis")) {
                        jsonReader.skipValue();
                    } else {
                        // The value may be a JSON number or a quoted string, so 1500 and "1500"
                        // both give 1500.
                        if (jsonReader.peek() != JsonToken.STRING) {
                            return create(jsonReader.nextLong());
                        }
                        return create(Long.parseLong(jsonReader.nextString()));
                    }
                }

                // This is reached only when the object closes without the field. The finally block
                // still closes the reader.
                throw new IOException("Response is missing nextRequestWaitMillis field.");
            } finally {
                jsonReader.close();
            }
        } catch (Throwable thrown) {
            // A checked IOException leaves unwrapped and undeclared rather than as a
            // RuntimeException.
            throw rethrow(thrown);
        }
    }

    static WaitResponse create(long waitMillis) {
        return new WaitResponseValue(waitMillis);
    }

    public abstract long getNextRequestWaitMillis();

    // Rethrows any throwable, checked or not, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}

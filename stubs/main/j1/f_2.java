// Stand-in for Google Play services' Task: a finished task, under the shrunk names the app calls.
package j1;

import android.app.Activity;

public class f_2<T> {
    private final T result;
    private final Exception exception;

    private f_2(T result, Exception exception) {
        this.result = result;
        this.exception = exception;
    }

    public static <T> f_2<T> success(T result) {
        return new f_2<>(result, null);
    }

    public static <T> f_2<T> failure(Exception exception) {
        return new f_2<>(null, exception);
    }

    /** Adds a success listener, as addOnSuccessListener. */
    public f_2<T> d(Activity activity, d_2<? super T> listener) {
        if (exception == null) {
            listener.a(result);
        }
        return this;
    }

    /** Adds a failure listener, as addOnFailureListener. */
    public f_2<T> c(Activity activity, e_2 listener) {
        if (exception != null) {
            listener.a(exception);
        }
        return this;
    }
}

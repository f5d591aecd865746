// Stand-in for Google Play services' OnSuccessListener.
package j1;

public interface d_2<T> {
    void a(T result);
}

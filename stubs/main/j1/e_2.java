// Stand-in for Google Play services' OnFailureListener.
package j1;

public interface e_2 {
    void a(Exception e);
}

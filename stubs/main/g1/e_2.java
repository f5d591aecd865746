// Stand-in for Google Play services' LocationSettingsResponse: a check that succeeded.
package g1;

public class e_2 {
}

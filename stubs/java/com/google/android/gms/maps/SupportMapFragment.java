/* Stand-in for Google Play services' map fragment (the phone's host app; Robolectric has none): only used as a field type. */
package com.google.android.gms.maps;

public class SupportMapFragment {
}

/* Stand-in for Google Play services' map marker (the phone's host app; Robolectric has none): only used as a field type. */
package com.google.android.gms.maps.model;

public class Marker {
}

/* Stand-in for Google Play services' old cloud messaging client (the phone's host app; Robolectric has none): only used as a field type. */
package com.google.android.gms.gcm;

public class GoogleCloudMessaging {
}

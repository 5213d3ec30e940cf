/* Stand-in for Google Play services' API token (the phone's host app; Robolectric has none): only names an API for GoogleApiClient.Builder.addApi. */
package com.google.android.gms.common.api;

public final class Api {
    public Api() {}
}

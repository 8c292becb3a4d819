/* Stand-in for Google Play services' Api (Play services are not available here): a named API token that GoogleApiClient.Builder.addApi accepts. */
package com.google.android.gms.common.api;

public class Api<O> {
    private final String name;

    public Api(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}

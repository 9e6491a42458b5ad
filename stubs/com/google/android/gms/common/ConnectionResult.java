package com.google.android.gms.common;

/** Stand-in for Google Play services' status codes (Play services are not part of this project). */
public class ConnectionResult {
    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;
}

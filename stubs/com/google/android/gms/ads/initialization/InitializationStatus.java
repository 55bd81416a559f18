// Stand-in for Google Mobile Ads (no ad service here): the SDK's state once started.
package com.google.android.gms.ads.initialization;

public class InitializationStatus {
}

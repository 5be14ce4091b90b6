// Stand-in for Google Analytics v4's com.google.android.gms.analytics.ExceptionParser: turns an
// exception into the description an exception hit carries.
package com.google.android.gms.analytics;

public interface ExceptionParser {

    String getDescription(String threadName, Throwable t);
}

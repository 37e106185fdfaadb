// Stand-in for the ad service: there is no ad network here (see README).
package com.google.android.ump;

public final class FormError {
    /**
     * The real FormError also has an error code, and both are read through getters.
     */
    public final String message;

    public FormError(String message) { this.message = message; }
}

// Stand-in for the ad service: there is no ad network here (see README).
package com.google.android.ump;

public final class ConsentRequestParameters {
    /**
     * This is a public field here; the real class offers isTagForUnderAgeOfConsent instead.
     */
    public final boolean underAgeOfConsent;

    private ConsentRequestParameters(boolean underAgeOfConsent) { this.underAgeOfConsent = underAgeOfConsent; }

    public static final class Builder {
        private boolean underAge;

        public Builder setTagForUnderAgeOfConsent(boolean value) { underAge = value; return this; }
        public ConsentRequestParameters build() { return new ConsentRequestParameters(underAge); }
    }
}

// Stand-in for the ad service: there is no ad network here (see README).
package com.google.android.gms.ads;

public final class RequestConfiguration {
    public static final String MAX_AD_CONTENT_RATING_G = "G";
    public static final int TAG_FOR_CHILD_DIRECTED_TREATMENT_FALSE = 0, TAG_FOR_CHILD_DIRECTED_TREATMENT_TRUE = 1;
    public static final int TAG_FOR_UNDER_AGE_OF_CONSENT_FALSE = 0, TAG_FOR_UNDER_AGE_OF_CONSENT_TRUE = 1;
    public final String maxAdContentRating;
    public final int childDirected, underAgeOfConsent;

    private RequestConfiguration(Builder builder) { maxAdContentRating = builder.rating; childDirected = builder.childDirected; underAgeOfConsent = builder.underAge; }

    public static final class Builder {
        /**
         * Both tags start at 0, the FALSE value. The real builder starts them at UNSPECIFIED (-1),
         * a constant this stub does not have.
         */
        private String rating = ""; private int childDirected, underAge;

        public Builder setMaxAdContentRating(String value) { rating = value; return this; }
        public Builder setTagForChildDirectedTreatment(int value) { childDirected = value; return this; }
        public Builder setTagForUnderAgeOfConsent(int value) { underAge = value; return this; }
        public RequestConfiguration build() { return new RequestConfiguration(this); }
    }
}

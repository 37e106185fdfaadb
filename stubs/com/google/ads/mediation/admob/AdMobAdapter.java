// Stand-in for the ad service: there is no ad network here (see README).
package com.google.ads.mediation.admob;

/** Names the network whose extras an ad request carries. */
public final class AdMobAdapter {}

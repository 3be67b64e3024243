package com.google.ads;

/**
 * Stand-in for the ad service's ad request, which is not rebuilt here.
 */
public final class AdRequest {
}

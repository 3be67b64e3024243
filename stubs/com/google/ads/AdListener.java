package com.google.ads;

/**
 * Stand-in for the ad service's listener type, which is not rebuilt here.
 */
public interface AdListener {
}

/*
 * Stand-in for the ad service's request. The ad service is not rebuilt here: a request carries
 * nothing and AdView.loadAd ignores it.
 */
package com.google.ads;

public class AdRequest {
}

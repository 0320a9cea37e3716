/*
 * Stand-in for the ad library's AdRequest: ad services are not rebuilt here, so a request
 * carries nothing.
 */
package com.google.ads;

public class AdRequest {
}

// Stand-in for the Facebook Audience Network SDK (ad services are not rebuilt): the error a listener gets.
package com.facebook.ads;

public class AdError {
}

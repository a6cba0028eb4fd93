// Stand-in for the Facebook Audience Network SDK (ad services are not rebuilt): an ad the listeners are handed.
package com.facebook.ads;

public interface Ad {
}

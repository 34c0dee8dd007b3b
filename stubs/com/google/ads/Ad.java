/* Stand-in for AdMob's old SDK interface com.google.ads.Ad: the type handed to AdListener callbacks. */
package com.google.ads;

public interface Ad {
}

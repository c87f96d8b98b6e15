/* Stand-in for the Widespace SDK (not available here): the outcome passed to onPrefetchAd. This stand-in calls
 * onPrefetchAd only when an ad was fetched. */
package com.widespace.adspace.models;

public enum PrefetchStatus {
	READY
}

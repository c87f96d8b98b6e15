/* Stand-in for the Widespace SDK (not available here): the direction passed to onAdExpanded/onAdCollapsed
 * (this stand-in never expands an ad, so it never calls them). */
package com.widespace.adspace.models;

public enum AnimationDirection {
}

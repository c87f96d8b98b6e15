/* Stand-in for the Widespace SDK (not available here): the ad animation callbacks (positions and sizes in
 * pixels). This stand-in does not animate, so it never calls them. */
package com.widespace.interfaces;

import com.widespace.AdSpace;
import com.widespace.adspace.models.AnimationDirection;

public interface AdAnimationEventListener {

	void onAnimatingOut(AdSpace adSpace, int x, int y, int width, int height);

	void onAnimatingIn(AdSpace adSpace, int x, int y, int width, int height);

	void onAnimatedOut(AdSpace adSpace, int x, int y, int width, int height);

	void onAnimatedIn(AdSpace adSpace, int x, int y, int width, int height);

	void onAdResized(AdSpace adSpace, int width, int height);

	void onAdExpanded(AdSpace adSpace, AnimationDirection direction, int width, int height);

	void onAdCollapsed(AdSpace adSpace, AnimationDirection direction, int width, int height);
}

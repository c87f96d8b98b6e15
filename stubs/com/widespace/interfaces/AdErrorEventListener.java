/* Stand-in for the Widespace SDK (not available here): the error callback. */
package com.widespace.interfaces;

import com.widespace.exception.ExceptionTypes;

public interface AdErrorEventListener {

	void onFailedWithError(Object sender, ExceptionTypes type, String message, Exception exception);
}

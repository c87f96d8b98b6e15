/* Stand-in for the Widespace SDK (not available here): the kind of error passed to onFailedWithError (this
 * stand-in reports a missing ad through onNoAdRecieved, so it never calls it). */
package com.widespace.exception;

public enum ExceptionTypes {
}

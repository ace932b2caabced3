/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.drabenix.server.async;

class AsyncActionNative$1
{

}

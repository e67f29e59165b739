/*
 * Declares a class with no fields or methods of its own.
 */
package com.ralrilor.component;

public class FcmPushService {
}

/* Stand-in for the Facebook Android SDK 3.x Response (a sign-in service that can't be had here). */
package com.facebook;

public class Response {
}

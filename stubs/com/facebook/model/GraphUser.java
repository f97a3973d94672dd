/* Stand-in for the Facebook Android SDK 3.x GraphUser (a sign-in service that can't be had here). */
package com.facebook.model;

public interface GraphUser {
    String getId();

    String getName();

    Object getProperty(String propertyName);
}

/*
 * Defines the integer result codes the app compares server replies against. 200 means success,
 * numbers in the 500s mark specific failures, and -1 lies outside both for the case where no reply
 * was received.
 */
package com.pelrano.yume.utils;

/**
 * The values are all distinct, so a reply code matches at most one constant. 502, 505 and 507 are
 * not defined here.
 */
public class ServerResponse {

    // OK response.
    public static final int RESPONSE_OK = 200;
    // Returned when parameters are missing.
    public static final int RESPONSE_MISSING_PARAMS = 501;
    // Returned when no user with token has been found.
    public static final int RESPONSE_USER_NOT_FOUND = 503;
    // Returned when token not valid.
    public static final int RESPONSE_NOT_VALID_TOKEN = 504;
    // No response.
    public static final int RESPONSE_NULL = -1;
    // Returned when the restaurant has not been found.
    public static final int RESPONSE_RESTAURANT_NOT_FOUND = 506;
    // Returned when a running bill does exists already.
    public static final int RESPONSE_ALREADY_ACTIVE_BILL = 508;
    // Returned when the given mail already exists.
    public static final int RESPONSE_EMAIL_EXISTS = 510;
    // Returned when the given mail and password to login are wrong.
    public static final int RESPONSE_WRONG_LOGIN = 509;

}

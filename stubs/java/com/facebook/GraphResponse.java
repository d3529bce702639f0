/*
 * Stand-in for com.facebook.GraphResponse (Facebook Android SDK), part of the plain sign-in
 * stand-in (see com.facebook.login.LoginManager). The app reads nothing from it.
 */
package com.facebook;

public class GraphResponse {
    GraphResponse() {
    }
}

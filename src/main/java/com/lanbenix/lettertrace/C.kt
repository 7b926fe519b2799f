/*
 * Holds app-wide constants: the app name and two boolean flags.
 */
package com.lanbenix.lettertrace

class C {
    companion object {
        val APPNAME = "lettertrace"
        val LOCAL = true;
        val DEV = true;
    }
}

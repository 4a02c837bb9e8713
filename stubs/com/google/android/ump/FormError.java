package com.google.android.ump;

/**
 * Stand-in for the User Messaging Platform's FormError. The stand-in's updates and forms never
 * fail, so none is made.
 */
public class FormError {
}

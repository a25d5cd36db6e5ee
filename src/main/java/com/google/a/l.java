/*
 * Declares an empty final class with no fields or methods.
 */
package com.google.a;

public final class l {
}

/*
 * Declares a checked exception type that carries no message or cause of its own.
 */
package jp.co.weltalin.android.realestate.exceptions

class RealEstateSystemException : Exception()

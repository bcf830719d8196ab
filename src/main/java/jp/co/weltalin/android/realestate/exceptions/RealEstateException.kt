/*
 * Defines a checked exception type whose constructors mirror Exception's, with an optional message
 * and cause.
 */
package jp.co.weltalin.android.realestate.exceptions

class RealEstateException : Exception {

    constructor() : super() {}

    constructor(detailMessage: String) : super(detailMessage) {}

    constructor(detailMessage: String, throwable: Throwable?) : super(detailMessage, throwable) {}

}

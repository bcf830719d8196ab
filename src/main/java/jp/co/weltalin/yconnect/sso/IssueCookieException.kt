/*
 * Carries an IssueCookieError; its message becomes the exception message.
 */
package jp.co.weltalin.yconnect.sso

class IssueCookieException(val error: IssueCookieError) : Exception(error.message)

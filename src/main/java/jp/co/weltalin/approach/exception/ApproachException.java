/*
 * A checked exception that adds nothing to Exception.
 */
package jp.co.weltalin.approach.exception;

public class ApproachException extends Exception {
}

/*
 * Unchecked exception thrown when the class path fails one of the analyzer's checks; its
 * constructors mirror RuntimeException's, so callers need not declare it.
 */
package com.dynatrace.tools.android.classpath;

public class IllegalClassPathException extends RuntimeException {

  public IllegalClassPathException() {}

  public IllegalClassPathException(String s) {
    super(s);
  }

  public IllegalClassPathException(String s, Throwable throwable) {
    super(s, throwable);
  }

  public IllegalClassPathException(Throwable throwable) {
    super(throwable);
  }
}

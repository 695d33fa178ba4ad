/*
 * Application subclass with no onCreate, so instrumentation must add one.
 */
package sample;

import android.app.Application;

public class App extends Application {
}

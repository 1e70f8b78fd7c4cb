/*
 * Declares one no-argument hook, enableStrictMode, for implementing types to provide.
 */
package tw.com.brarario.app.utils;

public interface IStrictMode {

	void enableStrictMode();
}

/*
 * Declares the Dagger entry point that injects members into ConnectionLostActivity.
 */
package it.lorrania.mgw.presentation.connectionlost;

public interface ConnectionLostActivity_GeneratedInjector {
  void injectConnectionLostActivity(ConnectionLostActivity connectionLostActivity);
}

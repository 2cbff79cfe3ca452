/*
 * Declares the Dagger entry point that injects members into MainActivity.
 */
package it.lorrania.mgw.presentation.main;

public interface MainActivity_GeneratedInjector {
  void injectMainActivity(MainActivity mainActivity);
}

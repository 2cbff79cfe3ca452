package it.lorrania.mgw;

/**
 * The component implements this to set the injected fields of the MGWApplication it is given.
 */
public interface MGWApplication_GeneratedInjector {
  void injectMGWApplication(MGWApplication mGWApplication);
}

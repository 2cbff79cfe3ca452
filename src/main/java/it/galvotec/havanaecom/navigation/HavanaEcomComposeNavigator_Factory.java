/*
 * Creates HavanaEcomComposeNavigator objects through its no-argument constructor. The factory
 * needs no inputs, so a single shared factory is kept in InstanceHolder.
 */
package it.galvotec.havanaecom.navigation;

import dagger.internal.Factory;

public final class HavanaEcomComposeNavigator_Factory implements Factory<HavanaEcomComposeNavigator> {
  @Override
  public HavanaEcomComposeNavigator get() {
    return newInstance();
  }

  public static HavanaEcomComposeNavigator_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  /**
   * Each call builds a new navigator, so repeated get() calls return distinct objects.
   */
  public static HavanaEcomComposeNavigator newInstance() {
    return new HavanaEcomComposeNavigator();
  }

  private static final class InstanceHolder {
    private static final HavanaEcomComposeNavigator_Factory INSTANCE = new HavanaEcomComposeNavigator_Factory();
  }
}

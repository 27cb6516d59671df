/*
 * Holds MainViewModel's fully qualified name as a string map key and references its type.
 */
package se.tv4.fotbollskanalen.views.main;

public final class MainViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  static MainViewModel keepFieldType;

  public static String lazyClassKeyName =
      "se.tv4.fotbollskanalen.views.main.MainViewModel";
}

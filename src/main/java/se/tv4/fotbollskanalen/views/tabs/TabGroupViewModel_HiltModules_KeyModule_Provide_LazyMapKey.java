/*
 * Gives the same class-name key string and type reference for the KeyModule's map entry.
 */
package se.tv4.fotbollskanalen.views.tabs;

public final class TabGroupViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  static TabGroupViewModel keepFieldType;

  public static String lazyClassKeyName = "se.tv4.fotbollskanalen.views.tabs.TabGroupViewModel";
}

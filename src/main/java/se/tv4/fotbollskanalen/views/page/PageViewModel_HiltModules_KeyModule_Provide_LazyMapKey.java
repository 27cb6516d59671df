/*
 * Gives the same class-name key string and type reference for the KeyModule's map entry.
 */
package se.tv4.fotbollskanalen.views.page;

public final class PageViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  static PageViewModel keepFieldType;

  public static String lazyClassKeyName = "se.tv4.fotbollskanalen.views.page.PageViewModel";
}

/*
 * Declares the one hook through which a TabGroupFragment receives its injected members.
 */
package se.tv4.fotbollskanalen.views.tabs;

public interface TabGroupFragment_GeneratedInjector {
  void injectTabGroupFragment(TabGroupFragment tabGroupFragment);
}

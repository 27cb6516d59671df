/*
 * Home-screen widget provider titled "Min feed"; all of its behaviour comes from TodayWidgetBase.
 */
package se.tv4.fotbollskanalen.receivers

class MyFeedTodayWidget : TodayWidgetBase() {

  override val name: String get() = "Min feed"

}

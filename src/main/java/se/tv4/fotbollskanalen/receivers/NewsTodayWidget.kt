/*
 * Home-screen widget provider titled "Senaste nytt"; all of its behaviour comes from
 * TodayWidgetBase.
 */
package se.tv4.fotbollskanalen.receivers

class NewsTodayWidget : TodayWidgetBase() {

  override val name: String get() = "Senaste nytt"

}

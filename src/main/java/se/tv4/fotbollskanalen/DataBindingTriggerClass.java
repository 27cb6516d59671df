/*
 * Declares an empty public class with no fields or methods.
 */
package se.tv4.fotbollskanalen;

public class DataBindingTriggerClass {
}

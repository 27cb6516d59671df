/*
 * Declares an empty final class that holds no fields or methods.
 */
package se.tv4.fotbollskanalen;

public final class FBKApplication_ComponentTreeDeps {
}

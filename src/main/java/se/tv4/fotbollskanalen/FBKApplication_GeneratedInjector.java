/*
 * Declares one method that injects dependencies into an FBKApplication instance.
 */
package se.tv4.fotbollskanalen;

public interface FBKApplication_GeneratedInjector {
    void injectFBKApplication(FBKApplication application);
}

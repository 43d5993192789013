// Stand-in for the installer library's subscription container, which the registries here do not serve.
package ru.solrudev.ackpine;

/**
 * Holds the listener subscriptions that are bound with it. In this stand-in a listener lives as
 * long as its session, so there is nothing more to hold.
 */
public class DisposableSubscriptionContainer {
}

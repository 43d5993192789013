// Stand-in for the installer library's confirmation mode, which the registries here do not serve.
package ru.solrudev.ackpine.session.parameters;

/** IMMEDIATE: the platform's confirmation screen is shown as soon as the platform asks for it. */
public enum Confirmation {
    IMMEDIATE
}

// Stand-in for the installer library's installer type, which the registries here do not serve.
package ru.solrudev.ackpine.installer.parameters;

/** SESSION_BASED: installs through android.content.pm.PackageInstaller sessions, the only way here. */
public enum InstallerType {
    SESSION_BASED
}

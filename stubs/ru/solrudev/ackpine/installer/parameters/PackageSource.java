// Stand-in for the installer library's package source, which the registries here do not serve.
package ru.solrudev.ackpine.installer.parameters;

import android.content.pm.PackageInstaller;

/** Where the package comes from, as the platform's session parameters name it. */
public enum PackageSource {
    STORE(PackageInstaller.PACKAGE_SOURCE_STORE);

    public final int value;

    PackageSource(int value) {
        this.value = value;
    }
}

// Stand-in for the installer library's uninstall parameters, which the registries here do not serve.
package ru.solrudev.ackpine.uninstaller.parameters;

import ru.solrudev.ackpine.session.parameters.Confirmation;

public class UninstallParameters {
    public final String packageName;

    private UninstallParameters(String packageName) {
        this.packageName = packageName;
    }

    public static class Builder {
        private final String packageName;

        public Builder(String packageName) {
            this.packageName = packageName;
        }

        /** IMMEDIATE is the only confirmation this stand-in has. */
        public Builder setConfirmation(Confirmation confirmation) {
            return this;
        }

        public UninstallParameters build() {
            return new UninstallParameters(packageName);
        }
    }
}

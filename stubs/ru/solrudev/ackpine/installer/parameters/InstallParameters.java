// Stand-in for the installer library's install parameters, which the registries here do not serve.
package ru.solrudev.ackpine.installer.parameters;

import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

import ru.solrudev.ackpine.session.parameters.Confirmation;

/** The APKs of one install (base first) and what the platform session is told. */
public class InstallParameters {
    public final List<Uri> apks;
    public final boolean requireUserAction;
    public final PackageSource packageSource;

    private InstallParameters(Builder builder) {
        apks = builder.apks;
        requireUserAction = builder.requireUserAction;
        packageSource = builder.packageSource;
    }

    public static class Builder {
        private final List<Uri> apks = new ArrayList<>();
        private boolean requireUserAction = true;
        private PackageSource packageSource;

        public Builder(Uri baseApk) {
            apks.add(baseApk);
        }

        public Builder addApks(List<Uri> splitApks) {
            apks.addAll(splitApks);
            return this;
        }

        /** IMMEDIATE is the only confirmation this stand-in has. */
        public Builder setConfirmation(Confirmation confirmation) {
            return this;
        }

        /** SESSION_BASED is the only installer this stand-in has. */
        public Builder setInstallerType(InstallerType installerType) {
            return this;
        }

        public Builder setRequireUserAction(boolean requireUserAction) {
            this.requireUserAction = requireUserAction;
            return this;
        }

        public Builder setPackageSource(PackageSource packageSource) {
            this.packageSource = packageSource;
            return this;
        }

        public Builder setConstraints(InstallConstraints constraints) {
            return this;
        }

        public InstallParameters build() {
            return new InstallParameters(this);
        }
    }
}

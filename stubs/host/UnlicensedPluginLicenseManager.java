// Stand-in for UPM on a Confluence where no licence for this plug-in is installed: it always answers none.
package host;

import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;

public final class UnlicensedPluginLicenseManager implements PluginLicenseManager {
    @Override
    public Option<PluginLicense> getLicense() {
        return Option.none();
    }
}

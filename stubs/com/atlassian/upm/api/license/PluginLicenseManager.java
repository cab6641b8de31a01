// Stand-in for UPM's licence lookup for the plug-in that asks.
package com.atlassian.upm.api.license;

import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;

public interface PluginLicenseManager {
    /** The licence installed for this plug-in, or none. */
    Option<PluginLicense> getLicense();
}

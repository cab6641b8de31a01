// Stand-in for UPM's view of an installed plug-in licence.
package com.atlassian.upm.api.license.entity;

public interface PluginLicense {
    boolean isValid();
}

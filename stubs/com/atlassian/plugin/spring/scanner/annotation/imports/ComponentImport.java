// Stand-in for the spring-scanner annotation that marks a component imported from the host.
package com.atlassian.plugin.spring.scanner.annotation.imports;

public @interface ComponentImport {
}

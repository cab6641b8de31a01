// Stand-in for the spring-scanner annotation that marks a class for the plug-in's component scan.
package com.atlassian.plugin.spring.scanner.annotation.component;

public @interface Scanned {
}

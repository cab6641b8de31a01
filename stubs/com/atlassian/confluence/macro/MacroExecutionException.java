// Stand-in for Confluence's exception for a macro that fails to render.
package com.atlassian.confluence.macro;

public class MacroExecutionException extends Exception {
}

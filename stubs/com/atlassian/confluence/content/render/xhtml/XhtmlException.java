// Stand-in for Confluence's exception for markup it cannot convert.
package com.atlassian.confluence.content.render.xhtml;

public class XhtmlException extends Exception {
}

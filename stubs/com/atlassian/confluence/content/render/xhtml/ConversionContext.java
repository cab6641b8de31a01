// Stand-in for Confluence's context of a page being rendered; the macros only hand it on.
package com.atlassian.confluence.content.render.xhtml;

public interface ConversionContext {
}

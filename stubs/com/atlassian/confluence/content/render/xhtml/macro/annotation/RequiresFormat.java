// Stand-in for Confluence's annotation naming the format a macro wants its body in.
package com.atlassian.confluence.content.render.xhtml.macro.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface RequiresFormat {
    Format value();
}

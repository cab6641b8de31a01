// Stand-in for Confluence's markup formats a macro body can be handed in.
package com.atlassian.confluence.content.render.xhtml.macro.annotation;

public enum Format { Storage, View }

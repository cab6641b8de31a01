// Stand-in for Confluence's service that converts page markup between formats.
package com.atlassian.confluence.xhtml.api;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.XhtmlException;

import javax.xml.stream.XMLStreamException;

public interface XhtmlContent {
    String convertStorageToView(String storage, ConversionContext context) throws XMLStreamException, XhtmlException;
}

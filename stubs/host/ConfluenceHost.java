// Stand-in for Confluence rendering one macro on a page: it finds the macro by name in the plug-in's
// atlassian-plugin.xml, creates it through its @Inject constructor with the components Confluence would
// hand in, binds the page's request for Struts, calls execute() and prints the HTML it returns.
// Usage: MACRO-NAME [key=value ...] < body; the page's URL comes from -Dpage.url.
package host;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.xhtml.api.XhtmlContent;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.opensymphony.xwork2.ActionContext;

import java.io.InputStream;
import java.io.StringReader;
import java.lang.reflect.Constructor;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.springframework.mock.web.MockHttpServletRequest;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public final class ConfluenceHost {
    public static final String DEFAULT_PAGE_URL = "http://localhost:8090/pages/viewpage.action?pageId=65537";

    private ConfluenceHost() {
    }

    public static void main(String[] args) throws Exception {
        System.setProperty("org.slf4j.simpleLogger.log.com.prilarex", "debug");
        System.setProperty("log4j2.loggerContextFactory", "org.apache.logging.log4j.simple.SimpleLoggerContextFactory");
        if (args.length == 0) {
            System.err.println("usage: MACRO-NAME [key=value ...] < body");
            System.exit(2);
        }
        String body = new String(System.in.readAllBytes(), StandardCharsets.UTF_8).strip();
        System.out.println(run(body, System.getProperty("page.url", DEFAULT_PAGE_URL), args));
    }

    /** Renders the macro named by args[0] with the parameters key=value in the rest of args. */
    public static String run(String body, String pageUrl, String... args) throws Exception {
        Map<String, String> parameters = new LinkedHashMap<>();
        for (int i = 1; i < args.length; i++) {
            String[] pair = args[i].split("=", 2);
            parameters.put(pair[0], pair.length > 1 ? pair[1] : "");
        }
        return run(create(args[0]), parameters, body, pageUrl);
    }

    /** Renders the given macro on the page at pageUrl, as Confluence calls it. */
    public static String run(Macro macro, Map<String, String> parameters, String body, String pageUrl) throws Exception {
        URI page = URI.create(pageUrl);
        MockHttpServletRequest request = new MockHttpServletRequest("GET", page.getRawPath());
        request.setScheme(page.getScheme());
        request.setServerName(page.getHost());
        request.setServerPort(page.getPort());
        request.setQueryString(page.getRawQuery());
        ActionContext.of().withServletRequest(request).bind();
        try {
            return macro.execute(parameters, body, new ConversionContext() { });
        } finally {
            ActionContext.clear();
        }
    }

    private static Macro create(String name) throws Exception {
        NodeList macros;
        try (InputStream descriptor = ConfluenceHost.class.getResourceAsStream("/atlassian-plugin.xml")) {
            macros = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(descriptor).getElementsByTagName("xhtml-macro");
        }
        for (int i = 0; i < macros.getLength(); i++) {
            Element macro = (Element) macros.item(i);
            if (macro.getAttribute("name").equals(name)) {
                for (Constructor<?> constructor : Class.forName(macro.getAttribute("class")).getConstructors()) {
                    if (constructor.isAnnotationPresent(Inject.class)) {
                        Class<?>[] types = constructor.getParameterTypes();
                        Object[] components = new Object[types.length];
                        for (int j = 0; j < types.length; j++) {
                            components[j] = component(types[j]);
                        }
                        return (Macro) constructor.newInstance(components);
                    }
                }
                throw new IllegalStateException(macro.getAttribute("class") + " has no @Inject constructor");
            }
        }
        throw new IllegalArgumentException("No macro named " + name + " in atlassian-plugin.xml");
    }

    /** The component of this type that Confluence hands to a macro's constructor. */
    public static <T> T component(Class<T> type) {
        if (type == PluginLicenseManager.class) {
            return type.cast(new UnlicensedPluginLicenseManager());
        }
        if (type == XhtmlContent.class) {
            return type.cast((XhtmlContent) ConfluenceHost::storageToView);
        }
        // Only these two components are available. Confluence can inject other components, which
        // this stub rejects.
        throw new IllegalArgumentException("Confluence hands in no " + type.getName());
    }

    /** Gives the storage markup back as view markup, once it is seen to be well-formed XHTML. */
    private static String storageToView(String storage, ConversionContext context) throws XMLStreamException {
        XMLInputFactory factory = XMLInputFactory.newFactory();
        factory.setProperty(XMLInputFactory.IS_NAMESPACE_AWARE, false);
        XMLStreamReader reader = factory.createXMLStreamReader(new StringReader("<body>" + storage + "</body>"));
        while (reader.hasNext()) {
            reader.next();
        }
        // Unlike Confluence, which converts storage markup to view markup, this stub only checks
        // that it parses and returns it unchanged.
        return storage;
    }
}

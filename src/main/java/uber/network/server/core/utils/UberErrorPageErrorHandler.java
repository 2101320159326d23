/*
 * Extends Jetty's ErrorPageErrorHandler so that each error-page registration, lookup and handling
 * call is logged at debug level and then passed unchanged to the base class. It also renders its
 * own HTML error page. writeErrorPage picks a message, then writes a head with the status code in
 * the title and a body holding an image chosen by the code. writeErrorPageStacks prints the stored
 * request exception and each of its causes as escaped text.
 */
package uber.network.server.core.utils;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.http.HttpStatus;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.servlet.ErrorPageErrorHandler;

import uber.prime.logger.LoggerFacade;
import uber.prime.logger.ModernLogger;

class UberErrorPageErrorHandler extends ErrorPageErrorHandler {
    /**
     * Each handler instance builds its logger when it is constructed, under the name
     * "uber-error-page-error-handler".
     */
    private final ModernLogger logger = LoggerFacade.getInstanceByClassName(UberErrorPageErrorHandler.class, "uber-error-page-error-handler");

    @Override
    public void addErrorPage(final Class<? extends Throwable> exceptionClass, final String uri) {
        // The numeric suffixes in these messages tell the four addErrorPage overloads apart in the
        // log; for example, "#3" means a single status code was mapped to a URI.
        logger.debugf("addErrorPage#1");
        super.addErrorPage(exceptionClass, uri);
    }

    @Override
    public void addErrorPage(final int from, final int to, final String uri) {
        logger.debugf("addErrorPage#2");
        super.addErrorPage(from, to, uri);
    }

    @Override
    public void addErrorPage(final int code, final String uri) {
        logger.debugf("addErrorPage#3");
        super.addErrorPage(code, uri);
    }

    @Override
    public void addErrorPage(final String exceptionClassName, final String uri) {
        logger.debugf("addErrorPage#4");
        super.addErrorPage(exceptionClassName, uri);
    }

    @Override
    public String getErrorPage(final HttpServletRequest request) {
        logger.debugf("getErrorPage#5");

        // The page comes only from the mappings held by the base class; this override just logs
        // the result and returns it unchanged.
        String errorPage = super.getErrorPage(request);

        logger.debugf("    errorPage: %s", errorPage);
        return errorPage;
    }

    @Override
    public Map<String, String> getErrorPages() {
        logger.debugf("getErrorPages");
        return super.getErrorPages();
    }

    @Override
    public void handle(
              final String target,
              final Request baseRequest,
              final HttpServletRequest request,
              final HttpServletResponse response)
              throws IOException, ServletException
    {
        // Only the target and base request are logged; all error handling and page selection stays
        // in the base class.
        logger.debugf("handle");
        logger.debugf("    target     : %s", target);
        logger.debugf("    baseRequest: %s", baseRequest);

        super.handle(target, baseRequest, request, response);
    }

    @Override
    public void setErrorPages(final Map<String, String> errorPages) {
        logger.debugf("setErrorPages");
        super.setErrorPages(errorPages);
    }

    @Override
    protected void doStart() throws Exception {
        logger.debugf("doStart");
        super.doStart();
    }

    @Override
    protected void handleErrorPage(
              final HttpServletRequest request,
              final Writer writer,
              final int code,
              final String message)
              throws IOException
    {
        logger.debugf("handleErrorPage");
        logger.debugf("    request: %s", request);
        logger.debugf("    writer : %s", writer);
        logger.debugf("    code   : %d", code);
        logger.debugf("    message: %s", message);

        super.handleErrorPage(request, writer, code, message);
    }

    protected void writeErrorPage(
              final HttpServletRequest request,
              final Writer writer,
              final int code,
              final String message,
              final boolean showStacks)
              throws IOException
    {
        logger.debugf("writeErrorPage");
        logger.debugf("    request   : %s", request);
        logger.debugf("    writer    : %s", writer);
        logger.debugf("    code      : %d", code);
        logger.debugf("    message   : %s", message);
        logger.debugf("    showStacks: %s", showStacks);

        String msg = message;

        // When the caller gives no message, the standard reason phrase for the code is used, so a
        // 404 with a null message is titled from "Not Found".
        if (msg == null) {
            msg = HttpStatus.getMessage(code);
        }

        // The head must be written before the body so the output is an html element with head then
        // body. Both helpers receive the already-defaulted msg.
        writer.write("<html>\n");
        writeErrorPageHead(request, writer, code, msg);
        writeErrorPageBody(request, writer, code, msg, showStacks);
        writer.write("</html>\n");
    }

    protected void writeErrorPageBody(
              final HttpServletRequest request,
              final Writer writer,
              final int code,
              final String message,
              final boolean showStacks)
        throws IOException
    {
        writer.write("    <body>\n");

        // Only 401, 403, 404 and 405 get their own image. Any other code, such as 500 or 400,
        // falls through to the default image.
        switch (code) {
            case 401:
                writer.write("        <img src=\"https://cdn.dribbble.com/users/576558/screenshots/3801681/mps_401.png\" />\n");
                break;
            case 403:
                writer.write("        <img src=\"https://cdn.dribbble.com/users/995421/screenshots/3781446/403.jpg\" />\n");
                break;
            case 404:
                writer.write("        <img src=\"https://cdn.dribbble.com/users/255/screenshots/5438612/404.gif\" />\n");
                break;
            case 405:
                writer.write("        <img src=\"https://cdn.dribbble.com/users/1696063/screenshots/3658817/405.png\" />\n");
                break;
            default:
                writer.write("        <img src=\"https://cdn.dribbble.com/users/151128/screenshots/2187218/mdm-400-dribbble.png\" />\n");
                break;
        }

        writer.write("    </body>\n");
    }

    protected void writeErrorPageHead(
              final HttpServletRequest request,
              final Writer writer,
              final int code,
              final String message)
              throws IOException
    {
        writer.write("    <head>\n");
        writer.write("        <!--\n");
        writer.write("          This page is powered by Squirrel Power.  Run Chipper, Run!\n");
        writer.write("        -->\n");
        writer.write("        <meta http-equiv=\"Content-Type\" content=\"text/html; charset=ISO-8859-1\"/>\n");
        writer.write("        <title>Error ");
        writer.write(Integer.toString(code));

        // With the base-class flag on, a 404 is titled "Error 404 Not Found"; otherwise it is just
        // "Error 404". The message goes through the inherited write helper, which HTML-escapes it,
        // not through writer.write.
        if (getShowMessageInTitle()) {
            writer.write(' ');
            write(writer, message);
        }

        writer.write("</title>\n");
        // Block display with auto left and right margins centers the single body image
        // horizontally.
        writer.write("        <style>\n");
        writer.write("            BODY {\n");
        writer.write("                background-color: white;\n");
        writer.write("            }\n");
        writer.write("            IMG {\n");
        writer.write("                border: 0px solid red;\n");
        writer.write("                display: block;\n");
        writer.write("                margin-left: auto;\n");
        writer.write("                margin-right: auto;\n");
        writer.write("            }\n");
        writer.write("        </style>\n");
        writer.write("    </head>\n");
    }

    protected void writeErrorPageStacks(
              final HttpServletRequest request,
              final Writer writer)
              throws IOException
    {
        // The container stores the thrown exception under this standard servlet attribute. If it
        // is absent, th is null and nothing is written.
        Throwable th = (Throwable)request.getAttribute("javax.servlet.error.exception");

        while (th != null) {
            writer.write("<h3>Caused by:</h3><pre>");

            // The trace is captured into a string first so it can go through the escaping write
            // helper instead of straight to the page writer.
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            th.printStackTrace(pw);
            pw.flush();
            write(writer, sw.getBuffer().toString());
            writer.write("</pre>\n");

            // The loop walks the cause chain and stops at the first null cause; an exception with
            // one cause produces two headed blocks.
            th = th.getCause();
        }
    }
}

package uber.network.server.core.utils;

import java.io.IOException;

import org.eclipse.jetty.server.CustomRequestLog;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.RequestLogWriter;
import org.eclipse.jetty.server.Response;

import uber.prime.logger.LoggerFacade;
import uber.prime.logger.ModernLogger;
import uber.prime.utils.Log4jUtil;

/**
 * Request log writer does the writing of the request logs includes formatting.
 */
@SuppressWarnings({"Slf4jConstantLogMessage", "SpellCheckingInspection", "JavaDoc"})
public final class NCSARequestLog extends CustomRequestLog {
    public static final String APPENDER_NAME = "NCSALog";
    // This is the extended NCSA format plus the X-ClientSide request header and the request
    // duration (%D) written with the suffix "mus".
    private static final String EXTENDED_NCSA_FORMAT_WITH_CLIENT_SIDE = "%{client}a - %u %t \"%r\" %s %O \"%{Referer}i\" \"%{User-Agent}i\" \"%{X-ClientSide}i\" \"%D mus\"";

    private final NCSARequestLogListener listener;
    private final ModernLogger logger;

    //  ------------------------------------------------------------------------
    //  public methods - interesting
    //  ------------------------------------------------------------------------

    /**
     * User this constructor if you wnat to print an request log without a postListener.
     */
    public NCSARequestLog() {
        // A null listener is allowed; log() then only writes the entry.
        this(null);
    }

    /**
     * Constructor.
     *
     * @param postListener we will post the completed log information to this listener.
     */
    public NCSARequestLog(final NCSARequestLogListener postListener) {
        // The empty file name is passed to the writer, but its write() sends entries to this
        // logger, not to a file.
        super(new UberRequestLogWriter(""), EXTENDED_NCSA_FORMAT_WITH_CLIENT_SIDE);

        // The listener is fixed at construction and cannot be changed later.
        this.listener = postListener;
        this.logger = LoggerFacade.getInstanceByClassName(NCSARequestLog.class, "ncsa");

        ((UberRequestLogWriter)getWriter()).setParent(this);
    }

    /**
     * Log a request/response as per the format specified.
     *
     * @param request  the completed request.
     * @param response the completed response.
     */
    @Override
    public void log(final Request request, final Response response) {
        // The entry is formatted and written first; the listener is then told after the log line
        // exists.
        super.log(request, response);

        // Post the data to the next person.
        if (listener != null) {
            listener.post(request, response);
        }
    }

    //  ------------------------------------------------------------------------
    //  public methods - lifecycle - unimportant
    //  ------------------------------------------------------------------------

    /**
     * Starts the request log.
     */
    @Override
    protected synchronized void doStart() throws Exception {
        super.doStart();

        // A missing appender only logs a warning; request entries still go to the "ncsa" logger
        // through its normal routing.
        if (Log4jUtil.getAppender(APPENDER_NAME) == null) {
            this.logger.warnf("We failed to find an appender named %s.  This NCSA log info will not end up in a separate log file.", APPENDER_NAME);
        }
    }

    /**
     * Stops the request log.
     */
    @Override
    protected void doStop() throws Exception {
        super.doStop();
    }

    //  ------------------------------------------------------------------------
    //  protected methods - interesting
    //  ------------------------------------------------------------------------

    /**
     * writes {@code requestEntry} to the actual log.
     *
     * @param requestEntry an individual request.
     */
    void write(final String requestEntry) {
        // The entry is passed as a %s argument so that any % characters in a request line are not
        // treated as format codes.
        this.logger.infof("%s", requestEntry);
    }

    //  ------------------------------------------------------------------------
    //  private methods
    //  ------------------------------------------------------------------------

    /**
     * Defines the class that writes the NCSARequest log information to a file/log/stream.
     */
    private static class UberRequestLogWriter extends RequestLogWriter {
        private NCSARequestLog ncsaRequestLog;

        /**
         * Constructor.
         *
         * @param fileName the name of the file we want to use to print NCSA information.
         */
        UberRequestLogWriter(final String fileName) {
            super(fileName);
        }

        /**
         * Writes the requestEntry to a log.
         *
         * @param requestEntry an individual request.
         * @throws IOException if something fails.
         */
        public void write(final String requestEntry) throws IOException {
            // Entries written before setParent runs are dropped silently.
            if (this.ncsaRequestLog != null) {
                this.ncsaRequestLog.write(requestEntry);
            }
        }

        /**
         * Sets the parent of this request writer.
         *
         * @param ncsaRequestLog the parent of this request writer.
         */
        void setParent(final NCSARequestLog ncsaRequestLog) {
            this.ncsaRequestLog = ncsaRequestLog;
        }
    }

    /**
     * We post NCSA log information to the receiver of this API.
     */
    public interface NCSARequestLogListener {
        /**
         * Post a message that has to do with the request log.
         *
         * @param request the Jetty request information.
         * @param response the Jetty response information.
         */
        void post(final Request request, final Response response);
    }
}
